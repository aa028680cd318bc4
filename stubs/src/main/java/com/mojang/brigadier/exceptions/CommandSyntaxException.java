// Stand-in for Mojang brigadier: the error a command raises for bad input or a failed requirement.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message, null, false, false); }
}
