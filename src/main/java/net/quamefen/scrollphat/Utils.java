/*
 * Opens a file as a byte stream and drains a stream to a byte array; closing either stream is left
 * to the caller.
 */
package net.quamefen.scrollphat;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream utilities.
 */
public class Utils {

	/** Return a stream on the given file */
	public static InputStream getInputStream(String filename) throws IOException {
		return new FileInputStream(filename);
	}

	/** Read every byte of the given stream, to its end */
	public static byte[] readBytes(InputStream in) throws IOException {
		// readAllBytes reads until the end of the stream and leaves it open.
		return in.readAllBytes();
	}
}
