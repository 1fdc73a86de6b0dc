/*
 * Wraps one Locale, fixed at construction, for a flavour's country.
 */
package co.torrafen.fiskal.versions;

import java.util.Locale;

public class Country {
	private final Locale locale;

	public Country(Locale locale) {
		this.locale = locale;
	}

	public Locale getLocale() {
		return locale;
	}
}
