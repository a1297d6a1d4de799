/*
 * Stand-in for the company's utility library (cattura.utils), which no registry serves:
 * only the members that this project calls.
 */
package cattura.utils.os;

import java.io.File;

/**
 * What the operating system is.
 */
public final class OSSystemState {
    private OSSystemState() {}

    /**
     * @return the name of the operating system.
     */
    public static String getOSName() {
        return System.getProperty("os.name");
    }

    /**
     * @return true on a Unix-like system (Linux, macOS, BSD…): one whose paths are separated by '/'.
     */
    public static boolean isUnix() {
        return File.separatorChar == '/';
    }
}
