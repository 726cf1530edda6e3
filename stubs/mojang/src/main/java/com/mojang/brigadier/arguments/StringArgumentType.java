/*
 * Stand-in for Brigadier's StringArgumentType: the string argument in its single-word form, one
 * unquoted token with no spaces, and the getter commands read it back with.
 */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        if (word.isEmpty()) {
            throw new CommandSyntaxException("Expected a word", reader.getString(), start);
        }
        return word;
    }

    @Override
    public String toString() {
        return "word()";
    }
}
