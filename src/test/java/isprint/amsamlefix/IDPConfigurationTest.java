package isprint.amsamlefix;

import static org.junit.Assert.assertEquals;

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
}
