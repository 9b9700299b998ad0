package com.obretor.data;

/** The answer to a command, sent to the app as a RESULT broadcast. */
public class CommandResult {
    public String command;
    public String target;
    public int code;
    public String error;
    public String addition;
}
