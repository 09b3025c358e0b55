package com.zaldavex.vps.util;

import com.zaldavex.io.IoHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SystemCall {
	private ArrayList<String> outputLines = new ArrayList<String>();
	private boolean outputTruncated;
	private long timeoutMillis;
	private int maxLines;
	private int exitCode;
	
	/**
	 * Construct a process runner with no timeout and no limit on number of lines captured.
	 */
	public SystemCall() {
		timeoutMillis = Long.MAX_VALUE;
		maxLines = Integer.MAX_VALUE;
	}
	
	/**
	 * Construct with a timeout and max lines
	 * 
	 * @param timeoutMillis timeout in milliseconds
	 * @param maxLines max lines to capture
	 */
	public SystemCall(long timeoutMillis, int maxLines) {
		this.timeoutMillis = timeoutMillis;
		this.maxLines = maxLines;
	}
	
	/**
	 * Return the exit code of the process.
	 * 
	 * @return exit code
	 */
	public int getExitValue() {
		return exitCode;
	}
	
	/**
	 * Return the output lines.
	 * 
	 * @return array of lines
	 */
	public String[] getResult() {
		return outputLines.toArray(new String[outputLines.size()]);
	}
	
	/**
	 * Returns whether or not the output was truncated due to line count or interruption
	 * 
	 * @return boolean indicating output was truncated
	 */
	public boolean isOutputTruncated() {
		return outputTruncated;
	}
	
	/**
	 * Run a command with timeout.
	 * 
	 * @param command command to execute
	 * @throws IOException
	 */
	public void exec(String command) throws IOException {
		// Runtime.exec(String) splits the command on whitespace and runs it without a shell.
		final Process proc = Runtime.getRuntime().exec(command);
		// Destroys the process after timeoutMillis. With the default of Long.MAX_VALUE it
		// effectively never fires, and it is interrupted once the run ends.
		Thread timer = new Thread() {
			public void run() {
				try {
					Thread.sleep(timeoutMillis);
					proc.destroy();
				} catch (InterruptedException ie) {
					// do nothing
				}
			}
		};
		// stdout and stderr lines go into one list in arrival order. The lock keeps the list and
		// the line count consistent between the two readers.
		class ReaderThread extends Thread {
			private BufferedReader reader;
			public ReaderThread(BufferedReader reader) {
				this.reader = reader;
			}
			
			public void run() {
				try {
					String line = null;
					while((line = reader.readLine()) != null) {
						synchronized (SystemCall.this.outputLines) {
							outputLines.add(line);
							// maxLines counts both streams together. Reaching it kills the process
							// and marks the output truncated.
							if (outputLines.size() >= maxLines) {
								reader.close();
								proc.destroy();
								outputTruncated = true;
								return;
							}
						}
					}
					reader.close();
				} catch (IOException ioe) {
					// do nothing
				}
			}
		}
		// Both streams are drained concurrently so the child cannot block on a full pipe.
		Thread stdoutReader = new ReaderThread(new BufferedReader( new InputStreamReader(proc.getInputStream())));
		Thread stderrReader = new ReaderThread(new BufferedReader( new InputStreamReader(proc.getErrorStream())));
		
		timer.start();
		stdoutReader.start();
		stderrReader.start();
		
		// The readers are joined before waitFor so that all output is collected first.
		try { stdoutReader.join(); } catch (InterruptedException ie) { /* do nothing */ }
		try { stderrReader.join(); } catch (InterruptedException ie) { /* do nothing */ }
		
		try {
			// If the wait is interrupted, exitCode keeps its previous value.
			exitCode = proc.waitFor();
		} catch (InterruptedException ie) {
			// truncated
			outputTruncated = true;
		}
		
		timer.interrupt();
	}


    /**
     * Has no timeout and discards stderr. Waits for exit and returns stdout decoded with the
     * default charset, or null if interrupted.
     */
    public String runCommand(final String command) throws IOException {
    	InputStream stdout = null ;
		String out = null;
        Process process = Runtime.getRuntime().exec(command);
        final InputStream stderr = process.getErrorStream();
        Thread stderrDrain = new Thread() {
        	public void run() {
        		try {
        			byte[] buf = new byte[1024];
        			while (stderr.read(buf) >= 0) {
        				// discard
        			}
        		} catch (IOException ioe) {
        			// do nothing
        		} finally {
        			IoHelper.closeInputStream(stderr);
        		}
        	}
        };
        stderrDrain.setDaemon(true);
        stderrDrain.start();
        try {
		             stdout = process.getInputStream();
	                 ByteArrayOutputStream all = new ByteArrayOutputStream();
	                 byte[] b = new byte[1024];
	                 int actual;
	                 while ((actual = stdout.read(b)) > 0) {
	                     all.write(b, 0, actual);
	                 }
	                 all.close();
	                process.waitFor();
	                
	                out = all.toString();
        	    
        	
        } catch (InterruptedException ie) { ie.printStackTrace(); 
        }  finally {
			IoHelper.closeInputStream(stdout);
		}
		
        return out;
    }
}
