/*
 * Stand-in for the company's utility library (cattura.utils), which no registry serves:
 * only the members that this project calls.
 */
package cattura.utils.parsing;

/**
 * A string with its MIME type.
 */
public final class StringMimeType {
    private final String _string;
    private final String _mimeType;

    /**
     * @param string the text.
     * @param mimeType the MIME type of the text.
     */
    public StringMimeType(String string, String mimeType) {
        _string = string;
        _mimeType = mimeType;
    }

    /**
     * A copy of another; null gives an invalid one.
     */
    public StringMimeType(StringMimeType other) {
        this(other == null ? null : other._string, other == null ? null : other._mimeType);
    }

    /**
     * @return true if it holds a string and a MIME type.
     */
    public boolean isValid() {
        return _string != null && _mimeType != null;
    }

    /**
     * @return the text, or null.
     */
    public String getString() {
        return _string;
    }

    /**
     * @return the MIME type, or null.
     */
    public String getMimeType() {
        return _mimeType;
    }
}
