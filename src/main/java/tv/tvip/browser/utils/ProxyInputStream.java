/*
 * Serves each byte of head, one read() call per byte, before passing reads on to source. Only the
 * single-byte read is overridden, and close() closes just the source.
 */
package tv.tvip.browser.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the bytes of head first, then those of source.
 */
public class ProxyInputStream extends InputStream {
	private InputStream mSource;
	private byte[] mHead;
	private int mPosition = 0;

	public ProxyInputStream(InputStream source, byte[] head) {
		mSource = source;
		mHead = head;
	}

	@Override
	public int read() throws IOException {
		if (mPosition < mHead.length) {
			return mHead[mPosition++] & 0xFF;
		}
		return mSource.read();
	}

	@Override
	public void close() throws IOException {
		mSource.close();
	}
}
