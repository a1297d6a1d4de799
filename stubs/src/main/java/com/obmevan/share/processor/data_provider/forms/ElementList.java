/*
 * Stand-in for the company's media pipeline host API (com.obmevan.share.processor), which no registry
 * serves: only the members that this project calls.
 */
package com.obmevan.share.processor.data_provider.forms;

import com.obmevan.share.processor.data_provider.Element;

import java.util.ArrayList;

/**
 * A named list of elements to choose from, in order.
 */
public final class ElementList extends ArrayList<Element> implements Element {

    /**
     * How many elements of a list may be chosen.
     */
    public enum MODE {
        /** One. */
        SINGLE
    }

    private final String _name;
    private final MODE _mode;

    /**
     * @param name the list's name.
     * @param mode how many of its elements may be chosen.
     */
    public ElementList(String name, MODE mode) {
        _name = name;
        _mode = mode;
    }

    /** @return the list's name. */
    public String getName() {
        return _name;
    }

    /** @return how many of its elements may be chosen. */
    public MODE getMode() {
        return _mode;
    }
}
