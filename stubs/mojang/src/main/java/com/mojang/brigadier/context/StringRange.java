/*
 * Stand-in for Brigadier's StringRange: the start (inclusive) and end (exclusive) of a stretch of
 * command text, such as the part one node read.
 */
package com.mojang.brigadier.context;

public class StringRange {
    private final int start;
    private final int end;

    public StringRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public static StringRange at(int pos) {
        return new StringRange(pos, pos);
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public boolean isEmpty() {
        return start == end;
    }

    public String get(String string) {
        return string.substring(start, end);
    }
}
