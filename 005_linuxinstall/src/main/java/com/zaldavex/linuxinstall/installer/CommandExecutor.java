/*
 * Runs an external command synchronously and returns its standard output, keeping its standard
 * error in lastError for getLastError to read afterwards. A StreamPumper thread copies standard
 * error while the calling thread reads standard output, so both pipes are drained at once and the
 * child cannot stall on a full one. execute starts the program directly, while executeInShell
 * hands the line to sh -c so that pipes and quoting work.
 */
package com.zaldavex.linuxinstall.installer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A class handling the execution of system command.
 * The execution should be run synchronously and the standard output and
 * error stream should be treat separately.
 *
 */
public class CommandExecutor {

    /**
     * Holds the standard error of the most recent call. It is null while a call is running, or if
     * the last call failed before it finished.
     */
    private String lastError;
    private boolean verbose;
    
    public CommandExecutor(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Execute a command and return the standard output of the executed command
     *
     * @param command  The command as a whole string
     * @return given the standard output of the executed process
     * @throws IOException
     */
    public String execute(String command) throws IOException {
        // Runtime.exec splits the string on whitespace and starts the program without a shell, so
        // pipes, globs and quotes are passed through literally.
        return execute(Runtime.getRuntime().exec(command), command);
    }

    /**
     * Execute a command line through the shell, so that pipes work, and return its standard output
     *
     * @param command  The command line
     * @return given the standard output of the executed process
     * @throws IOException
     */
    public String executeInShell(String command) throws IOException {
        return execute(Runtime.getRuntime().exec(new String[] {"sh", "-c", command}), command); //NOI18N
    }

    private String execute(Process process, String command) throws IOException {
        // Cleared first, so a call that throws does not leave the previous command's error text
        // behind.
        lastError = null;
        
        InputStream stdout = process.getInputStream();
        InputStream stderr = process.getErrorStream();
        
        // pipe the error stream to a ByteArrayOutputStream in a 
        // separate thread
        ByteArrayOutputStream stderrBytes = new ByteArrayOutputStream();
        StreamPumper stderrPumper = new StreamPumper(stderr, stderrBytes);
        stderrPumper.start();

        // handle the standard output
        int rc = 0;
        byte data[] = new byte[1024];
        ByteArrayOutputStream stdoutBytes = new ByteArrayOutputStream();
        // Reads in 1024-byte chunks on the calling thread until the process closes its standard
        // output.
        while ((rc = stdout.read(data)) > 0) {
            stdoutBytes.write(data, 0, rc);
        }
        stdoutBytes.close();
        stdout.close();
        
        // wait until the error stream has been drained
        try { stderrPumper.join(); } catch (Exception ex) { }
        stderrBytes.close();
        stdoutBytes.close();
        
        // Uses the platform default charset, as does the conversion of standard output below.
        lastError = new String(stderrBytes.toByteArray());
        if (verbose) {
            System.out.println("command: " + command); //NOI18N
            if (lastError.length() > 0)
                System.out.println(lastError);
            System.out.println(new String(stdoutBytes.toByteArray()));
        }
        
        return new String(stdoutBytes.toByteArray());
    }

    /**
     * Return the string of the standard error stream of last execution executed.
     *
     * @return the string of the standard error stream of last executed command.
     */
    public String getLastError() {
        return lastError;
    }
}
