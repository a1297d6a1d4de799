/*
 * Stand-in for the company's utility library (cattura.utils), which no registry serves:
 * only the members that this project calls.
 */
package cattura.utils.bytes;

import java.util.Arrays;

/**
 * Helpers for arrays of primitives.
 */
public final class PrimitiveUtils {
    private PrimitiveUtils() {}

    /**
     * @return a new array holding the first {@code amt} bytes of {@code src}.
     */
    public static byte[] deepCopyAmt(byte[] src, int amt) {
        return deepCopyAmt(src, 0, amt);
    }

    /**
     * @return a new array holding the {@code amt} bytes of {@code src} from {@code pos} on.
     */
    public static byte[] deepCopyAmt(byte[] src, int pos, int amt) {
        return Arrays.copyOfRange(src, pos, pos + amt);
    }

    /**
     * @return the length of the array, 0 for null.
     */
    public static int safeLen(byte[] array) {
        return array == null ? 0 : array.length;
    }
}
