/*
 * Searches raw class bytes for a string, treating each character as one byte.
 */
package io.github.jalberio.fabricated.core.bytecode;

/**
 * Methods on raw class bytes.
 */
public final class ClassFiles {

    private ClassFiles() {}

    /**
     * Whether the given class bytes contain {@code text}, compared one byte per
     * character, as an ASCII string would appear in the constant pool.
     */
    public static boolean contains(byte[] classFile, String text) {
        int length = text.length();
        if (length == 0) return true;
        char first = text.charAt(0);
        var last = classFile.length - length;
        for (var i = 0; i <= last; i++) {
            // Bytes are masked to 0–255 before being compared with the character, so characters
            // above 255 never match. Text longer than the bytes makes last negative, so the answer
            // is false.
            if ((classFile[i] & 0xff) != first) continue;
            var matched = true;
            for (var j = 1; j < length; j++) {
                if ((classFile[i + j] & 0xff) != text.charAt(j)) {
                    matched = false;
                    break;
                }
            }
            if (matched) return true;
        }
        return false;
    }
}
