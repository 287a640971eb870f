package se.welratro.dao;

/**
 * Thrown by the data access classes when a file cannot be read, parsed or written.
 * The message is meant to be shown to the user.
 */
public class DaoException extends RuntimeException {

	public DaoException(String msg) {
		super(msg);
	}

	public DaoException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
