/*
 * Message kinds indexed by ordinal. fromValue maps an int to its constant and falls back to
 * PUSH_MESSGE for out-of-range values such as -1 or 5.
 */
package com.obretor.log;

/** Kind of a pushed message (PushPayload.messageType). */
public enum MessageType {
    PUSH_MESSGE,
    RICHPUSH_LANDINGPAGE,
    RICHPUSH_POPUP,
    RICHPUSH_INFOMATION,
    RICHPUSH_URL;

    public static MessageType fromValue(int value) {
        if (value < 0 || value >= values().length) {
            return PUSH_MESSGE;
        }
        return values()[value];
    }
}
