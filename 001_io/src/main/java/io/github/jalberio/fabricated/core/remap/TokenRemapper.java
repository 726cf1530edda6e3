/*
 * Renames the intermediary names found inside free text: string constants, service files,
 * refmaps and access wideners. One pattern finds both kinds of token. A class token is
 * net/minecraft/class_N with any $class_M inner parts, in slash or dot form, also where it sits
 * inside a descriptor; it goes whole to the table's class mapping, in slash form, and comes back
 * in the form it was written in. A member token, method_N, field_N or comp_N standing as a word of
 * its own, goes to the table's owner-free member mapping and stays as it is when that has no
 * single answer. Everything between tokens is copied unchanged.
 */
package io.github.jalberio.fabricated.core.remap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renames intermediary class and member tokens inside arbitrary text through a
 * {@link MappingTable}.
 */
public final class TokenRemapper {

    /**
     * Group 1, a class token with its inner classes, its separator (group 2) a slash or a dot
     * throughout; group 3, a member token.
     * The member token must not touch a letter, digit or underscore on either side, so a name
     * such as {@code my_method_1} is left alone, while {@code lambda$method_1} and
     * {@code ;method_1(} are renamed.
     */
    private static final Pattern TOKEN = Pattern.compile(
            "(net([/.])minecraft\\2class_\\d+(?:\\$class_\\d+)*)|\\b((?:method|field|comp)_\\d+)\\b");

    private final MappingTable table;

    /**
     * Creates a token remapper over {@code table}.
     *
     * @param table the intermediary → dev mapping
     */
    public TokenRemapper(MappingTable table) {
        this.table = table;
    }

    /** {@code text} with every intermediary class and member token the table knows renamed. */
    public String remap(String text) {
        Matcher m = TOKEN.matcher(text);
        if (!m.find()) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length() + 32);
        int copied = 0;
        do {
            out.append(text, copied, m.start());
            String cls = m.group(1);
            if (cls != null) {
                // "net.minecraft.class_1$class_2" is looked up as "net/minecraft/class_1$class_2"
                // and written back with dots.
                boolean dotted = m.group(2).equals(".");
                String mapped = table.mapClass(dotted ? cls.replace('.', '/') : cls);
                out.append(dotted ? mapped.replace('/', '.') : mapped);
            } else {
                String member = m.group(3);
                String mapped = table.mapMemberFlat(member);
                out.append(mapped != null ? mapped : member);
            }
            copied = m.end();
        } while (m.find());
        return out.append(text, copied, text.length()).toString();
    }
}
