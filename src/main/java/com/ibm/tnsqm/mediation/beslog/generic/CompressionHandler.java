/*
 * Base class for compression strategies. The convenience overloads of compress and decompress fill
 * in a default target or buffer size and forward to the two abstract methods a subclass
 * implements.
 */
package com.ibm.tnsqm.mediation.beslog.generic;

import java.io.File;

public abstract class CompressionHandler {

	public static final String ZIPSTR = "zip", GZIPSTR = "gzip";
	/**
	 * Default buffer of 2048 bytes, used by every overload that takes no bufSize; it is static and
	 * non-final, so it is shared across all handlers.
	 */
	protected static int BUFSIZ = 2048;

	public CompressionHandler() {
		super();
	}

	public abstract boolean isCompressed(File f);

	/**
	 * Compresses a file in place.
	 * 
	 * @param source
	 *            Uncompressed file
	 */
	public String compress(File source) {
		// Compressing in place means passing the same File as both source and target.
		return compress(source, source, BUFSIZ);
	}

	public String compress(File source, int bufSize) {
		return compress(source, source, bufSize);
	}

	public String compress(File source, File target) {
		return compress(source, target, BUFSIZ);
	};

	public abstract String compress(File source, File target, int bufSize);

	/**
	 * Decompress a file.
	 * 
	 * @param f
	 */
	public String decompress(File f) {
		return decompress(f, BUFSIZ);
	}

	public abstract String decompress(File f, int bufSize);

}
