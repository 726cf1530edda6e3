/*
 * Stand-in for Brigadier's CommandSyntaxException: thrown when command text does not parse or names
 * no runnable command; carries the input and the cursor position where reading failed.
 */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        return input == null || cursor < 0 ? rawMessage : rawMessage + " at position " + cursor + ": " + input;
    }

    public String getRawMessage() {
        return rawMessage;
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }
}
