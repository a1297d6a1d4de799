/*
 * Stand-in for the company's utility library (cattura.utils), which no registry serves:
 * only the members that this project calls.
 */
package cattura.utils.natives;

/**
 * Finds native libraries packed as class-path resources.
 */
public final class NativeLoader {
    private NativeLoader() {}

    /**
     * @param libraryName the library's name, as given to {@link System#loadLibrary(String)}.
     * @return the resource path of the library built for this OS and architecture:
     *         {@code natives/<os.name>-<os.arch>/<mapped library name>}.
     */
    public static String guessLibnameUsingOsInfo(String libraryName) {
        return "natives/" + System.getProperty("os.name") + "-" + System.getProperty("os.arch")
            + "/" + System.mapLibraryName(libraryName);
    }
}
