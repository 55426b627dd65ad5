package isprint.amsamlefix;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

public class SAMLUtil {

	/**
	 * Read one certificate (PEM or DER) from a file on the file system or the classpath.
	 * 
	 * @param type certificate type, such as X509
	 * @param file file name
	 * @return the certificate
	 */
	public static Certificate getCertificateFromFile(String type, String file) throws Exception {
		InputStream in = open(file);
		try {
			// The finally block closes the stream whether or not the certificate parses.
			return CertificateFactory.getInstance(type).generateCertificate(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Read the certificate under an alias of a JKS key store, loaded with no password.
	 * 
	 * @param keyStoreFile key store file on the file system or the classpath
	 * @param alias alias of the certificate
	 * @return the certificate
	 */
	public static Certificate getCertificateFromKeyStore(String keyStoreFile, String alias) throws Exception {
		InputStream in = open(keyStoreFile);
		try {
			KeyStore keyStore = KeyStore.getInstance("JKS");
			// A null password loads the store without checking its integrity. Certificate entries
			// can still be read.
			keyStore.load(in, null);
			Certificate certificate = keyStore.getCertificate(alias);
			// KeyStore.getCertificate returns null for an unknown alias. Throwing here gives a
			// message that names the alias and the file.
			if (certificate == null) {
				throw new KeyStoreException("No certificate under alias " + alias + " in " + keyStoreFile);
			}
			return certificate;
		} finally {
			in.close();
		}
	}

	private static InputStream open(String file) throws FileNotFoundException {
		FileUtil.LoadedFile loaded = FileUtil.getFileInputStream(file, null);
		// Null means the file was found neither on disk nor on the classpath.
		if (loaded == null) {
			throw new FileNotFoundException(file);
		}
		return loaded.stream;
	}
}
