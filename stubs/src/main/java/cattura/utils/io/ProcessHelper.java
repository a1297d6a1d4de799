/*
 * Stand-in for the company's utility library (cattura.utils), which no registry serves:
 * only the members that this project calls.
 */
package cattura.utils.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Runs a program and collects what it prints.
 */
public final class ProcessHelper {
    private final File _program;

    /**
     * @param program the program to run.
     */
    public ProcessHelper(File program) {
        _program = program;
    }

    /**
     * Runs the program with the arguments and waits for it to end; what it prints on its
     * standard error goes to this process's.
     *
     * @return the lines it printed on its standard output.
     */
    public List<String> run(String[] args) {
        List<String> command = new ArrayList<>(List.of(args));
        command.add(0, _program.getPath());
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            List<String> lines;
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                lines = out.lines().collect(Collectors.toList());
            }
            process.waitFor();
            return lines;
        }
        catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while running " + _program, ex);
        }
    }
}
