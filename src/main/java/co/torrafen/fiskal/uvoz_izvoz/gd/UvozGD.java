package co.torrafen.fiskal.uvoz_izvoz.gd;

import java.util.List;

public class UvozGD {
	/**
	 * Worksheet names in lower case, filled in when the application starts.
	 */
	public static List<String> worksheetNames;
}
