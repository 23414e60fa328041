package com.ixdetia.africanmusic.shared;

import android.os.Looper;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

// A local server that streams a local (possibly still growing) file to the media player


public class StreamProxy implements Runnable {

	private static final int SERVER_PORT = 8888;

	private volatile boolean isRunning;
	private ServerSocket socket;
	private Thread thread;
	private String TAG = "AfrobeatLove";


	public StreamProxy() {
		try {
			socket = new ServerSocket(SERVER_PORT, 0, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
			socket.setSoTimeout(5000);
		} catch (UnknownHostException e) {
		} catch (IOException e) {
			Log.e(TAG, "IOException initializing server", e);
		}
	}

	public void start(){
		thread = new Thread(this);
		thread.start();
	}

	public void stop(){
		try { socket.close(); } catch (Exception e) {/* Don't care */ }
		isRunning = false;
		thread.interrupt();
		try {
			thread.join(5000); // So as to make sure we've properly closed port 8888
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {

		Looper.prepare();
		isRunning = socket != null; // No socket when the port was taken

		while (isRunning) {
			try {
				Socket client = socket.accept();
				if (client == null) {
					continue;
				}
				Log.d(TAG, "client connected");

				StreamToMediaPlayerTask task = new StreamToMediaPlayerTask(client);
				if (task.processRequest()) {
					task.ourExecute();
				}
			} catch (SocketTimeoutException e) {
				// Do nothing
			} catch (IOException e) {
				Log.e(TAG, "Error connecting to client", e);
			}
		}
		Log.d(TAG, "Proxy interrupted. Shutting down.");
	}


	private class StreamToMediaPlayerTask extends MyAsync<String, Void, Integer> {

		String localPath;
		Socket client;
		long cbSkip;

		public StreamToMediaPlayerTask(Socket client) {
			this.client = client;
		}

		public String readTextStreamAvailable(InputStream stream) throws IOException { // We're not sure about the available # of bytes all at once here so we therefore need this method
			byte buffer[] = new byte[4096];
			ByteArrayOutputStream bout = new ByteArrayOutputStream(4096);
			int available = 0;
			bout.write(stream.read()); // Blocks until at least one byte has arrived
			available = stream.available();
			while (available > 0) {
				int cbDesired = Math.min(buffer.length, available);
				int cbRead = stream.read(buffer, 0, cbDesired);
				if (cbRead > 0) {
					bout.write(buffer, 0, cbRead);
					available -= cbRead;
				} else {
					throw new IOException("Unexpected end of stream");
				}
			}
			return new String(bout.toByteArray());
		}

		/**
		 * Reads HTTP request header from an {@link Socket}.
		 *
		 * @return true if a valid GET request was received.
		 */

		public boolean processRequest() {
			String headers;
			// Read HTTP headers
			try {
				headers = readTextStreamAvailable(client.getInputStream());
			} catch (IOException e) {
				Log.e(TAG, "Error reading HTTP request header from stream:", e);
				return false;
			}

			String[] headerLines = headers.split("\n");

			// Get the first line
			String firstLine = headerLines[0];

			// Check its a GET
			if (!firstLine.startsWith("GET ")) {
				Log.e(TAG, "Only GET is supported");
				return false;
			}

			// Get everything after GET and before HTTP/1.?
			localPath = firstLine.substring(4);
			int index = localPath.indexOf(' ');
			if (index != -1) {
				localPath = localPath.substring(0, index);
			}
			try { // Only the files of the streaming cache folder are served
				if (!new File(localPath).getCanonicalPath().startsWith(new File(Commun.STREAMING_FILE_PATH).getParentFile().getCanonicalPath() + File.separator)) {
					return false;
				}
			} catch (IOException e) {
				return false;
			}

			// Find byte to skip
			for (int i = 0; i < headerLines.length; i++) {
				String header = headerLines[i];
				if (header.startsWith("Range: bytes=")) {
					String cbSkipString = header.substring(13);
					int in = cbSkipString.indexOf('-');
					if (in > 0) {
						cbSkipString = cbSkipString.substring(0, in);
					}
					try {
						cbSkip = Long.parseLong(cbSkipString);
					} catch (NumberFormatException e) {/* A suffix range: the whole file is sent */ }
				}
			}

			return true;
		}

		@Override
		protected Integer doInBackground(String... params) {

			File file = new File(localPath);

			String httpString = cbSkip > 0 ? "HTTP/1.0 206 Partial Content\r\nContent-Range: bytes " + cbSkip + "-" + (Long.MAX_VALUE - 1) + "/*\r\n" : "HTTP/1.0 200 OK\r\n";
			httpString += "Content-Type: audio/mpeg\r\n";
			httpString += "Connection: close\r\n";
			httpString += "\r\n";

			long cbToSend = Long.MAX_VALUE - cbSkip;

			final int BUFF_SIZE = 3 * 32 * 1024; // 96k
			byte[] buff = new byte[BUFF_SIZE];

			OutputStream output = null;
			FileInputStream input = null;
			try {
				// Create a buffered output stream for better performance.
				output = new BufferedOutputStream(client.getOutputStream(), 32 * 1024);
				output.write(httpString.getBytes());
				client.setSoTimeout(1000); // The wait for more data below

				// Loop as long as there's stuff to send and client has not closed
				while (isRunning && cbToSend > 0 && !client.isClosed()) {

					int cbSentThisBatch = 0;
					// See if there's more to send
					if (file.exists()) {
						input = new FileInputStream(file);
						input.skip(cbSkip);
						int cbToSendThisBatch = input.available();
						while (cbToSendThisBatch > 0) {
							int cbToRead = Math.min(cbToSendThisBatch, BUFF_SIZE);
							int cbRead = input.read(buff, 0, cbToRead);
							if (cbRead == -1) {
								break;
							}
							cbToSendThisBatch -= cbRead;
							cbToSend -= cbRead;
							output.write(buff, 0, cbRead);
							output.flush();
							cbSkip += cbRead;
							cbSentThisBatch += cbRead;
						}
						input.close();
					}
					if (cbSentThisBatch == 0) {
						try { // Give a little time to the buffer to get more data, and end when the player has hung up
							if (client.getInputStream().read() == -1) {
								break;
							}
						} catch (SocketTimeoutException e) {/* Still connected */ }
					}
				}
			} catch (SocketException socketException) {
				Log.e(TAG, "SocketException() thrown, proxy client has probably closed. This can exit harmlessly");
				socketException.printStackTrace();
			} catch (Exception e) {
				Log.e(TAG, "Exception thrown from streaming task:");
				Log.e(TAG, e.getClass().getName() + " : " + e.getLocalizedMessage());
				e.printStackTrace();
			}

			// Cleanup
			try {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
				client.close();
			} catch (IOException e) {
				Log.e(TAG, "IOException while cleaning up streaming task:");
				Log.e(TAG, e.getClass().getName() + " : " + e.getLocalizedMessage());
				e.printStackTrace();
			}

			return 1;
		}

	}

}
