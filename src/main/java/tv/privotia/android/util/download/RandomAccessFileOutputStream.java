package tv.privotia.android.util.download;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * A stream to write to an underlying <code>RandomAccessFile</code>.
 */
public class RandomAccessFileOutputStream extends OutputStream {

	/**
	 * Writes go to the file's current position. Closing this stream closes the file.
	 */
	public RandomAccessFile raf;

	/**
	 * Creates a new stream with the underlying file.
	 * @param raf The binary file to write to.
	 */
	public RandomAccessFileOutputStream(RandomAccessFile raf) {
		this.raf = raf;
	}

	public void close() throws IOException {
		raf.close();
	}

	public void write(byte[] buffer, int offset, int length) throws IOException {
		raf.write(buffer, offset, length);
	}

	public void write(byte[] buffer) throws IOException {
		raf.write(buffer);
	}

	public void write(int value) throws IOException {
		// Only the low 8 bits of the value are written.
		raf.writeByte(value);
	}

}
