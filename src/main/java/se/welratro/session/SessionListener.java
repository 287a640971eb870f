package se.welratro.session;

import java.io.File;

import se.welratro.domain.DSound;

public interface SessionListener {

	/**
	 * Reports that the given sound, tied to the given file, changed.
	 */
	public void dsndChanged(DSound dsnd, File dsndFile);

	/**
	 * Notifies about an event, described by a message.
	 */
	void eventNotification(String message);
}
