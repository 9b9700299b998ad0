package com.obretor.push;

/** Hands the configure JSON to the running service's location task. */
public class ServiceConfigListener implements ConfigListener {
    private final PushServiceImpl impl;

    public ServiceConfigListener(PushServiceImpl impl) {
        this.impl = impl;
    }

    @Override
    public void onConfigure(String json) {
        PushServiceImpl.postLocationTask(impl, json);
    }
}
