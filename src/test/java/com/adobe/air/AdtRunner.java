/*
 * Runs ADT's main class in a new JVM that uses the current java executable and class path.
 * Standard error is merged into standard output, all output is read, and then the runner waits and
 * records the exit status.
 */
package com.adobe.air;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs ADT in a child JVM, as its users do, and keeps its exit status and output.
 */
public class AdtRunner
{
    /**
     * Exit status of the run.
     */
    public int exitCode;

    /**
     * Standard output and standard error, merged.
     */
    public String output;

    /**
     * @param dir
     *            Working directory of the run.
     * @param args
     *            Command-line arguments.
     * @return The finished run.
     */
    public static AdtRunner run(File dir, String... args) throws Exception
    {
        List command = new ArrayList();
        // Uses the test JVM's own java binary and class path, so the child runs the code under
        // test.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("com.adobe.air.ADT");
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        Process process = builder.start();
        InputStream in = process.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // All output is read before waitFor, so the child can't stall on a full pipe while the
        // test waits.
        in.transferTo(out);
        AdtRunner result = new AdtRunner();
        result.exitCode = process.waitFor();
        // Decoded as UTF-8 whatever the platform default is.
        result.output = out.toString("UTF-8");
        return result;
    }
}
