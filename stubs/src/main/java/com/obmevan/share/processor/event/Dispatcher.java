/*
 * Stand-in for the company's media pipeline host API (com.obmevan.share.processor), which no registry
 * serves: only the members that this project calls.
 */
package com.obmevan.share.processor.event;

/**
 * Takes a processor's output on to the rest of the pipeline; the host hands one in.
 */
public interface Dispatcher {

    /**
     * Sends a body under the name given (e.g. "OUTPUT").
     */
    void send(String name, Object body);
}
