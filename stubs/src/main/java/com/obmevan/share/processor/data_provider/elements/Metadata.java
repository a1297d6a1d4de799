/*
 * Stand-in for the company's media pipeline host API (com.obmevan.share.processor), which no registry
 * serves: only the members that this project calls.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

import java.util.LinkedHashMap;

/**
 * Named values describing something, such as a device.
 */
public final class Metadata extends LinkedHashMap<String, Object> implements Element {

    /** @return true if a value of that name is present. */
    public boolean has(String name) {
        return containsKey(name);
    }
}
