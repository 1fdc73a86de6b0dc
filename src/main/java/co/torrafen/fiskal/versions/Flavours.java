package co.torrafen.fiskal.versions;

import java.util.Locale;

/**
 * The constant names are the product flavour values in BuildConfig.
 */
public class Flavours {
	public enum Country {
		si(new Locale("sl", "SI"));

		private final co.torrafen.fiskal.versions.Country country;

		Country(Locale locale) {
			country = new co.torrafen.fiskal.versions.Country(locale);
		}

		public co.torrafen.fiskal.versions.Country getCountry() {
			return country;
		}
	}

	public enum Partner {
		birokrat
	}

	public enum Price {
		pro
	}
}
