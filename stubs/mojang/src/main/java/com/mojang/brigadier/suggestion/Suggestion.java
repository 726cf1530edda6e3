/*
 * Stand-in for Brigadier's Suggestion: one completion, the text that would replace the given range
 * of the command.
 */
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

public class Suggestion {
    private final StringRange range;
    private final String text;

    public Suggestion(StringRange range, String text) {
        this.range = range;
        this.text = text;
    }

    public StringRange getRange() {
        return range;
    }

    public String getText() {
        return text;
    }

    /** The input with this suggestion put in place of its range. */
    public String apply(String input) {
        return input.substring(0, range.getStart()) + text + input.substring(Math.min(range.getEnd(), input.length()));
    }

    @Override
    public String toString() {
        return "Suggestion{range=" + range.getStart() + ".." + range.getEnd() + ", text='" + text + "'}";
    }
}
