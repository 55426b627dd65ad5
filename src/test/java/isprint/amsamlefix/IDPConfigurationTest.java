/*
 * Tests IDPConfiguration.loadCertificate. A PEM file and a key store alias must both yield the
 * same public key as stubs/idp.jks. A missing file, the wrong alias, and a configuration with no
 * source must each raise ConfigurationException.
 */
package isprint.amsamlefix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.PublicKey;

import org.junit.Test;

public class IDPConfigurationTest {

	@Test
	public void loadCertificateFromPemFileAndKeyStore() throws Exception {
		PublicKey idpKey = Example.loadKey("stubs/idp.jks", "idp").getCertificate().getPublicKey();
		IDPConfiguration fromPem = new IDPConfiguration("idp");
		fromPem.setCertFile("stubs/idp.crt");
		fromPem.loadCertificate();
		assertEquals(idpKey, fromPem.getPublicKey());

		IDPConfiguration fromKeyStore = new IDPConfiguration("idp");
		fromKeyStore.setKeyStoreFile("stubs/idp.jks");
		fromKeyStore.setKeyAlias("idp");
		fromKeyStore.loadCertificate();
		assertEquals(idpKey, fromKeyStore.getPublicKey());
	}

	@Test
	public void loadCertificateRefusesWhatItCannotLoad() {
		IDPConfiguration missingFile = new IDPConfiguration("idp");
		missingFile.setCertFile("stubs/no-such.crt");
		IDPConfiguration wrongAlias = new IDPConfiguration("idp");
		wrongAlias.setKeyStoreFile("stubs/idp.jks");
		wrongAlias.setKeyAlias("sp");
		// The third configuration sets neither a certificate file nor a key store, so there is
		// nothing to load.
		for (IDPConfiguration idp : new IDPConfiguration[] { missingFile, wrongAlias, new IDPConfiguration("idp") }) {
			try {
				idp.loadCertificate();
				fail("loaded: " + idp.getCertificate());
			} catch (SAMLException.ConfigurationException expected) {
			}
		}
	}
}
