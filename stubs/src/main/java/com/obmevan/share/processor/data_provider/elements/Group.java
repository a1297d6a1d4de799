/*
 * Stand-in for the company's media pipeline host API (com.obmevan.share.processor), which no registry
 * serves: only the members that this project calls.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

import java.util.List;
import java.util.Optional;

/**
 * Elements that belong together, such as a device's metadata and its audio formats.
 */
public final class Group implements Element {
    private final List<Element> _elements;

    private Group(List<Element> elements) {
        _elements = elements;
    }

    /** @return a group of the elements, in order. */
    public static Group of(Element... elements) {
        return new Group(List.of(elements));
    }

    /** @return the elements, in order. */
    public List<Element> getElements() {
        return _elements;
    }

    /** @return the first element of the type given, if any. */
    public <T extends Element> Optional<T> getElementOfType(Class<T> type) {
        return _elements.stream().filter(type::isInstance).map(type::cast).findFirst();
    }
}
