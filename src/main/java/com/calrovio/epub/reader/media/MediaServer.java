/*
 * Gives one shared handle to a native media server from the gitdenepub library. `start` launches
 * the server once on the loopback host and records the port the native call returns; `getPort`
 * reports 0 until then.
 */
package com.calrovio.epub.reader.media;

public class MediaServer {
	public static boolean verbose = false;
	private static boolean started = false;
	private static String host = "127.0.0.1";
	private static int port = 0;

	private static MediaServer instance = null;

     static {
         System.loadLibrary("gitdenepub");
     }

	public static MediaServer getInstance() {
		if (MediaServer.instance == null) {
			MediaServer.instance = new MediaServer();
		}
		return MediaServer.instance;
	}

	public static String getHost() {
		return MediaServer.host;
	}

	public static int getPort() {
		return MediaServer.port;
	}

	private native int jniStartMediaServer(String ip);

	public void setVerbose(boolean verbose) {
		MediaServer.verbose = verbose;
	}

	public void start() {
		if (!MediaServer.started) {
			// Set before the native call, so later calls never start a second server.
			MediaServer.started = true;
			MediaServer.port = this.jniStartMediaServer(MediaServer.host);
		}
	}

}
