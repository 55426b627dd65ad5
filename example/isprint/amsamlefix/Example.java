package isprint.amsamlefix;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import idp.IdentityProvider;

/**
 * A service provider signs an AuthnRequest, the stand-in identity provider (stubs/) answers it for a user,
 * and the service provider parses the Response.
 * Arguments: USER [NAME=VALUE ...] [--encrypt]
 */
public class Example {

	static final String IDP_ISSUER = "https://idp.example.org";
	static final String SP_ISSUER = "https://sp.example.org";

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: Example USER [NAME=VALUE ...] [--encrypt]");
			System.exit(2);
		}
		KeyStore.PrivateKeyEntry sp = loadKey("example/sp.jks", "sp");
		KeyPair spKeyPair = keyPair(sp);
		SPConfiguration spConfiguration = new SPConfiguration(SP_ISSUER, spKeyPair);
		IDPConfiguration idpConfiguration = new IDPConfiguration("idp");
		idpConfiguration.setIssuer(IDP_ISSUER);
		idpConfiguration.setCertFile("stubs/idp.crt");
		// The same flag is passed to generateAuthnRequest below, so the printed request carries
		// the SP's signature.
		idpConfiguration.setAuthnReqRequiredSigning(Boolean.TRUE);
		spConfiguration.addIDP(idpConfiguration);

		SAMLProcessorEfix processor = new SAMLProcessorEfix();
		processor.initialize();
		String request = processor.generateAuthnRequest("_" + UUID.randomUUID(), spConfiguration.getIssuer(), "https://sp.example.org/acs",
				"Example SP", spKeyPair, sp.getCertificate(), idpConfiguration.getAuthnReqRequiredSigning());
		System.out.println(request);

		Map<String, String> attributes = new LinkedHashMap<String, String>();
		boolean encrypt = false;
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("--encrypt")) {
				encrypt = true;
			} else {
				// Arguments from index 1 on are parsed this way, since args[0] is the user.
				// Splitting at the first '=' only turns "a=b=c" into name a and value "b=c", and
				// an argument with no '=' gets an empty value.
				String[] nameValue = args[i].split("=", 2);
				attributes.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
			}
		}
		IdentityProvider identityProvider = new IdentityProvider(IDP_ISSUER, keyPair(loadKey("stubs/idp.jks", "idp")));
		// With the SP's public key the assertion is encrypted to it; with null it is sent plain.
		String response = identityProvider.respond(request, args[0], attributes, encrypt ? spKeyPair.getPublic() : null);
		try {
			System.out.println(processor.parseAuthnResponse(response, spConfiguration));
		} catch (SAMLException e) {
			System.out.println(e.getClass().getSimpleName() + ": " + e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * The key and certificate under alias in a JKS key store whose password is changeit.
	 */
	static KeyStore.PrivateKeyEntry loadKey(String keyStoreFile, String alias) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		InputStream in = new FileInputStream(keyStoreFile);
		try {
			keyStore.load(in, "changeit".toCharArray());
		} finally {
			in.close();
		}
		// The store and the entry use the same password. An entry under alias that is not a
		// private key entry fails this cast.
		return (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection("changeit".toCharArray()));
	}

	static KeyPair keyPair(KeyStore.PrivateKeyEntry entry) {
		return new KeyPair(entry.getCertificate().getPublicKey(), entry.getPrivateKey());
	}
}
