/*
 * Stand-in for the company's media pipeline host API (com.obmevan.share.processor), which no registry
 * serves: only the members that this project calls.
 */
package com.obmevan.share.processor.event;

/**
 * An event that the host sends to a processor.
 */
public final class Event<T> {
    private final T _body;

    /**
     * @param body what the event carries.
     */
    public Event(T body) {
        _body = body;
    }

    /** @return what the event carries. */
    public T getBody() {
        return _body;
    }
}
