package se.welratro.dao;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Common utilities for file handling.
 */
public class FileUtils {

	/** 
	 * Safely close an output stream. 
	 * Error closing file is accompanied by a message.
	 * @param out output stream to be closed
	 * @throws DaoException thrown if raised when closing the stream
	 */
	public static void close(OutputStream out) throws DaoException {
		if (out != null) {
			// A null stream is skipped, so callers may pass a stream whose opening failed. A close
			// error is rethrown with its cause.
			try {out.close();} catch (IOException ex) {throw new DaoException("Error closing file", ex);}
		}
	}

	/** 
	 * Safely close an input stream. 
	 * Error closing file is accompanied by a message.
	 * @param in input stream to be closed
	 * @throws DaoException thrown if raised when closing the stream
	 */
	public static void close(InputStream in) throws DaoException {
		if (in != null) {
			// Same rules as the OutputStream variant.
			try {in.close();} catch (IOException ex) {throw new DaoException("Error closing file", ex);}
		}
	}

	
}
