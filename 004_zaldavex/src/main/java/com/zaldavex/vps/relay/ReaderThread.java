/*
 * Copies bytes from one stream to another on its own thread, flushing after each chunk, until the
 * input ends or an I/O error occurs; in every case the given socket is closed afterwards.
 */
package com.zaldavex.vps.relay;

import com.zaldavex.io.IoHelper;
import com.zaldavex.vps.util.VPSLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

class ReaderThread extends Thread {
	private InputStream input;
	private OutputStream output;
	private Socket sock2Kill;

	ReaderThread(InputStream in, OutputStream out, Socket sock) {
		input = in;
		output = out;
		sock2Kill = sock;
	}

	public void run() {
		// A one-element array lets the read helper report back through it, so the catch can tell a
		// failed read from a failed write when logging.
		boolean[] readFailed = new boolean[1];
		readFailed[0] = false;
		Logger logger = VPSLogger.getRelayLogger();
		try {
	        int bytesRead;
			byte[] buffer = new byte[16384];

			// last read was successful, read another.
			while ((bytesRead = IoHelper.read(input, buffer, readFailed)) != -1) {
				output.write(buffer, 0, bytesRead);
				output.flush();
			}
			logger.log(Level.SEVERE, "Connection closed by server.");
		} catch (IOException e) {
			if (readFailed[0]) {
				logger.log(Level.SEVERE, "Read from server failed.");
			} else {
				logger.log(Level.SEVERE, "Write to client failed.");
			}
		} finally {
			IoHelper.closeSocket(sock2Kill);
		}
	}
}
