/*
 * Converts file or stream contents to Base64 text, and Base64 text back to bytes, using the W3C
 * codec classes and in-memory buffers.
 */
package seltevo.billing.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.tools.codec.Base64Decoder;
import org.w3c.tools.codec.Base64Encoder;
import org.w3c.tools.codec.Base64FormatException;

public class BGFileCodec {

	public static String encode(File file) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(file)) {
			Base64Encoder base64Encoder = new Base64Encoder(in, baos);
			base64Encoder.process();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Errors above are only printed, so this returns whatever was encoded before they
		// happened, or an empty string if the file could not be opened.
		return baos.toString();
	}

	/**
	 * The caller's stream is read to its end but not closed here, and errors propagate to the
	 * caller.
	 */
	public static String encode(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Base64Encoder base64Encoder = new Base64Encoder(is, baos);
		base64Encoder.process();
		return baos.toString();
	}

	public static void decode(String is, OutputStream os) throws IOException, Base64FormatException {
		// The text becomes bytes with the platform default charset, matching the default-charset
		// toString used by encode.
		Base64Decoder base64Decoder = new Base64Decoder(new ByteArrayInputStream(is.getBytes()), os);
		base64Decoder.process();
	}

}
