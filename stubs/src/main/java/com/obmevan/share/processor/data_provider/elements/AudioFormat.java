/*
 * Stand-in for the company's media pipeline host API (com.obmevan.share.processor), which no registry
 * serves: only the members that this project calls.
 */
package com.obmevan.share.processor.data_provider.elements;

import cattura.utils.parsing.StringMimeType;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;

/**
 * An audio format.
 */
public final class AudioFormat implements Element {
    private final javax.sound.sampled.AudioFormat _format;

    /**
     * @param format the format.
     */
    public AudioFormat(javax.sound.sampled.AudioFormat format) {
        _format = format;
    }

    /** @return the format. */
    public javax.sound.sampled.AudioFormat getFormat() {
        return _format;
    }

    /**
     * @return this element written as {@link ConfigSerializer.Default} writes it, with the MIME type given.
     */
    public StringMimeType to(String mimeType) {
        return new StringMimeType(ConfigSerializer.Default.toJson(this).toString(), mimeType);
    }
}
