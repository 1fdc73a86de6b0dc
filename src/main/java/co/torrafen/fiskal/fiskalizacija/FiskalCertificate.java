/*
 * load reads the keystore and returns the private key and certificate stored under its first
 * alias. Any failure, from a missing file to a wrong password, is rethrown as
 * FiskalCertificateException, so callers handle one checked type.
 */
package co.torrafen.fiskal.fiskalizacija;

import android.content.Context;

import co.torrafen.fiskal.FiskalPreferences;
import co.torrafen.fiskal.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The fiscal certificate: a PKCS#12 file in the app's files folder, opened with the password saved
 * in preferences.
 */
public class FiskalCertificate {
	public static final String FILE_NAME = "fiskal.p12";

	public final PrivateKey privateKey;
	public final X509Certificate certificate;

	private FiskalCertificate(PrivateKey privateKey, X509Certificate certificate) {
		this.privateKey = privateKey;
		this.certificate = certificate;
	}

	public static FiskalCertificate load(Context context) throws FiskalCertificateException {
		// With no saved password the default applies, so toCharArray is never called on null.
		char[] password = FiskalPreferences.getInstance(context).getString(R.string.key_certificate_password, "").toCharArray();
		try (InputStream in = new FileInputStream(new File(context.getFilesDir(), FILE_NAME))) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, password);
			// Only the first alias is read; an empty keystore makes nextElement throw
			// NoSuchElementException, which the catch below wraps.
			String alias = keyStore.aliases().nextElement();
			return new FiskalCertificate((PrivateKey) keyStore.getKey(alias, password), (X509Certificate) keyStore.getCertificate(alias));
		} catch (Exception e) {
			// The catch takes every Exception, and the cause keeps the underlying one for logging.
			throw new FiskalCertificateException(e);
		}
	}

	public static class FiskalCertificateException extends Exception {
		private static final long serialVersionUID = 1L;

		public FiskalCertificateException(Throwable cause) {
			super(cause);
		}
	}
}
