// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException (not the real class): a command error.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    /** An error found at {@code cursor} in {@code input}. */
    public CommandSyntaxException(Message message, String input, int cursor) {
        // getMessage() omits the input context Brigadier appends.
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public Message getRawMessage() {
        return message;
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }
}
