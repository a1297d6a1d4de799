/*
 * Stand-in for the company's media pipeline host API (com.obmevan.share.processor), which no registry
 * serves: only the members that this project calls.
 */
package com.obmevan.share.processor.data_provider;

/**
 * A piece of the options and configs that the host and its plug-ins trade.
 */
public interface Element {

    /**
     * The types of elements that a processor puts out.
     */
    enum TYPE {
        AUDIO_FORMAT, LIST;

        /** @return the type of a list of elements. */
        public static TYPE listOf() {
            return LIST;
        }
    }
}
