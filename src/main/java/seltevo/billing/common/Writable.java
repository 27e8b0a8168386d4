package seltevo.billing.common;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * A request value that writes itself instead of being sent as text.
 */
public interface Writable {

	/** OutputStream.class to be given raw bytes through write(OutputStream), Writer.class for write(Writer). */
	Class<?> getWriterClass();

	void write(OutputStream out) throws IOException;

	void write(Writer out) throws IOException;
}
