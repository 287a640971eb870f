package se.welratro.boxException;

/**
 * This is the main exception for the system.
 * 
 * Clients catch more technical exceptions and throw a BoxException with a
 * detail text instead.
 */
public class BoxException extends RuntimeException {

	public BoxException(String msg) {
		super(msg);
	}
	
	/**
	 * Keeps the technical exception as the cause, so its stack trace is not lost.
	 */
	public BoxException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	

}
