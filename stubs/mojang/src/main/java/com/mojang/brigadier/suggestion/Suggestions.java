/*
 * Stand-in for Brigadier's Suggestions: the completions offered for a command, merged from every
 * node that could follow the text typed so far.
 */
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());

    private final StringRange range;
    private final List<Suggestion> suggestions;

    public Suggestions(StringRange range, List<Suggestion> suggestions) {
        this.range = range;
        this.suggestions = suggestions;
    }

    public StringRange getRange() {
        return range;
    }

    public List<Suggestion> getList() {
        return suggestions;
    }

    public boolean isEmpty() {
        return suggestions.isEmpty();
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /** All the given suggestions in one, each text once, in the order first offered. */
    public static Suggestions merge(String command, Collection<Suggestions> input) {
        List<Suggestion> all = new ArrayList<>();
        for (Suggestions suggestions : input) {
            all.addAll(suggestions.getList());
        }
        return create(command, all);
    }

    public static Suggestions create(String command, Collection<Suggestion> suggestions) {
        if (suggestions.isEmpty()) {
            return EMPTY;
        }
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        Map<String, Suggestion> byText = new LinkedHashMap<>();
        for (Suggestion suggestion : suggestions) {
            start = Math.min(start, suggestion.getRange().getStart());
            end = Math.max(end, suggestion.getRange().getEnd());
            byText.putIfAbsent(suggestion.getText(), suggestion);
        }
        StringRange range = new StringRange(start, end);
        List<Suggestion> widened = new ArrayList<>();
        // Every suggestion is widened to the common range, so each replaces the same text.
        for (Suggestion suggestion : byText.values()) {
            String text = command.substring(start, suggestion.getRange().getStart()) + suggestion.getText()
                    + command.substring(Math.min(suggestion.getRange().getEnd(), end), end);
            widened.add(new Suggestion(range, text));
        }
        return new Suggestions(range, List.copyOf(widened));
    }
}
