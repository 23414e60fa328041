package com.ixdetia.africanmusic.shared;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the title and artist a radio stream announces in its ICY metadata: asked for with the
 * "Icy-MetaData: 1" header, the stream sends "icy-metaint" bytes of audio, then one length byte
 * (times 16) and that many bytes of metadata such as "StreamTitle='Artist - Title';".
 */
public class HeaderParserForTitleAndArtist {

	public static class TrackData {
		public String title = "";
		public String artist = "";
	}

	/**
	 * A stream without metadata, or a block without StreamTitle, gives empty title and artist. A
	 * StreamTitle without " - " is taken as the title alone.
	 */
	public TrackData getTrackDetails(URL streamUrl) throws IOException {
		TrackData data = new TrackData();
		URLConnection connection = streamUrl.openConnection();
		connection.setRequestProperty("Icy-MetaData", "1");
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		InputStream stream = connection.getInputStream();
		try {
			String metaInt = connection.getHeaderField("icy-metaint");
			if (metaInt == null) {
				return data;
			}
			readFully(stream, new byte[Integer.parseInt(metaInt.trim())]);
			int length = stream.read();
			if (length <= 0) {
				return data;
			}
			byte[] metadata = new byte[length * 16];
			readFully(stream, metadata);
			String text = new String(metadata, "UTF-8");
			int start = text.indexOf("StreamTitle='");
			if (start == -1) {
				return data;
			}
			start += "StreamTitle='".length();
			int end = text.indexOf("';", start);
			if (end == -1) {
				end = Math.max(start, text.lastIndexOf('\''));
			}
			String streamTitle = text.substring(start, end);
			int separator = streamTitle.indexOf(" - ");
			if (separator == -1) {
				data.title = streamTitle.trim();
			} else {
				data.artist = streamTitle.substring(0, separator).trim();
				data.title = streamTitle.substring(separator + 3).trim();
			}
			return data;
		} finally {
			stream.close();
		}
	}

	private static void readFully(InputStream stream, byte[] buffer) throws IOException {
		int done = 0;
		while (done < buffer.length) {
			int count = stream.read(buffer, done, buffer.length - done);
			if (count == -1) {
				throw new IOException("Stream ended before the metadata");
			}
			done += count;
		}
	}
}
