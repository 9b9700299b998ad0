package com.obretor.push;

/** Told of each configure JSON that PushConfig stores. */
public interface ConfigListener {
    void onConfigure(String json);
}
