/*
 * File chooser filter built on FileExtFilter with the .dsnd extension.
 */
package se.welratro.ui;

class DsndFileFilter extends FileExtFilter {
	public DsndFileFilter() {
		super(".dsnd");
	}
}
