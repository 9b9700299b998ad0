package com.obretor.data;

/** A message for the app, sent as a MESSAGE broadcast. */
public class MessageResult {
    public String target;
    public String message;
    public String addition;
}
