/*
 * Wraps a stream whose body starts with a four-byte big-endian length, caps array reads and skips
 * at that length, and reports percent progress to an optional listener. readLength must run first
 * so that total and remaining are set. Each byte counted through updateProgress raises consumed
 * and lowers remaining, and at zero remaining the listener is told 100 and dropped.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends InputStream
{
	public int total, remaining, consumed;
	public InputStream source;
	public ProgressListener progressListener;
	public int lastPercent;

	public ProgressInputStream(InputStream inputStream)
	{
		source = inputStream;
		consumed = 0;
		total = 0;
	}

	public boolean hasData() throws IOException
	{
		if (source.available() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public final void readLength() throws IOException
	{
		// Big-endian: bytes 0x00 0x00 0x01 0x2C give 300.
		remaining = ((source.read() & 0xFF) << 24) | // MSB
					((source.read() & 0xFF) << 16) |
					((source.read() & 0xFF) << 8) |
					(source.read() & 0xFF); // LSB
		total = remaining;
	}

	public boolean markSupported()
	{
		return false;
	}

	/**
	 * Bytes left in the framed body, not what the source has buffered.
	 */
	public int available()
	{
		return remaining;
	}

	public void close() throws IOException
	{
		source.close();
	}

	public int read() throws IOException
	{
		int result;
		result = source.read();
		// One byte read counts as 1; end of stream counts nothing.
		updateProgress((result >= 0) ? 1 : 0);
		return result;
	}

	public int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

	private int calculatePercent(int consumedBytes)
	{
		if (progressListener == null) {
			return 100;
		} else if (total == 0) {
			return 0;
		} else {
			// For example, 150 of 300 bytes gives 50.
			return (consumedBytes * 100) / total;
		}
	}

	private void updateProgress(int length)
	{
		if (length > 0) {
			consumed += length;
			remaining -= length;
		}
		
		int percent;
		if (remaining == 0) {
			if (progressListener != null) progressListener.setProgress(100);
			total = 0;
			progressListener = null;
		} else if (progressListener != null && 
				(percent = calculatePercent(total - remaining)) != lastPercent) {
			progressListener.setProgress(percent);
			lastPercent = percent;
		}
	} // updateProgress()

	// Wraps InputStream.read() so that progress can be reported.
	public int read(byte[] b, int off, int len) throws IOException
	{
		// Can't read more than was sent to us.
		if (len > remaining) len = remaining;

		int consumed;
		int result = 0;
		while (result < len) {
			// Loops until len bytes arrive; a source that ends early throws EOFException rather
			// than returning a short count.
			consumed = source.read(b, off + result, len - result);
			if (consumed < 0) throw new java.io.EOFException();
			result += consumed;
			updateProgress(consumed);
		}

		return result;
	} // read()

	private int discard(int length) throws IOException
	{
		byte[] b = new byte[512];
		int inc;
		while (length > 0 && 
				(inc = read(b, 0, Math.min(b.length, length))) >= 0) {
			length -= inc;
		}
		return length;
	}

	public long skip(long n) throws IOException
	{
		if (n <= 0) return 0;
		int length = 0;

		// Can't read past the end of the input stream (ie: remaining) at all.
		// If it's a really big number, just read till the end.
		if (n > remaining) n = remaining;
		// For example, skip(1000) with 300 remaining discards 300 and returns 300.
		length =  discard((int) n);

		return n - length;
	}

} // class ProgressInputStream
