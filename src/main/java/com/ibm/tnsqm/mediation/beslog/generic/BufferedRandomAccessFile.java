package com.ibm.tnsqm.mediation.beslog.generic;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads a file line by line through a buffer of its own. getFilePointer gives the byte offset
 * of the next unread byte, not the position of the file underneath, so seek(getFilePointer())
 * always lands where reading stopped.
 */
public class BufferedRandomAccessFile {

	private final RandomAccessFile file;
	private final byte[] buf;
	/** File offset of buf[0]. */
	private long bufStart = 0L;
	/** Number of valid bytes in buf. */
	private int bufLen = 0;
	/** Next byte to read in buf. */
	private int bufPos = 0;

	public BufferedRandomAccessFile(String path, String mode, int bufSize) throws IOException {
		file = new RandomAccessFile(path, mode);
		buf = new byte[bufSize > 0 ? bufSize : 8192];
	}

	/**
	 * Returns the next line without its "\n" or "\r\n", or null at the end of the file.
	 */
	public String getNextLine() throws IOException {
		boolean read = false;
		byte[] bytes = new byte[128];
		int len = 0;
		while (true) {
			if (bufPos >= bufLen && !fill()) {
				break;
			}
			byte b = buf[bufPos++];
			read = true;
			if (b == '\n') {
				break;
			}
			if (len == bytes.length) {
				bytes = Arrays.copyOf(bytes, len * 2);
			}
			bytes[len++] = b;
		}
		if (!read) {
			return null;
		}
		if (len > 0 && bytes[len - 1] == '\r') {
			len--;
		}
		return new String(bytes, 0, len, Charset.defaultCharset());
	}

	private boolean fill() throws IOException {
		bufStart += bufLen;
		bufPos = 0;
		bufLen = 0;
		file.seek(bufStart);
		int n = file.read(buf, 0, buf.length);
		if (n <= 0) {
			return false;
		}
		bufLen = n;
		return true;
	}

	public long getFilePointer() {
		return bufStart + bufPos;
	}

	public void seek(long pos) throws IOException {
		if (pos >= bufStart && pos <= bufStart + bufLen) {
			bufPos = (int) (pos - bufStart);
		} else {
			bufStart = pos;
			bufLen = 0;
			bufPos = 0;
		}
	}

	public void close() throws IOException {
		file.close();
	}
}
