package isprint.amsamlefix;

import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;

/**
 * The service provider's issuer (entity ID), its own key pair and the identity providers it trusts.
 */
public class SPConfiguration {

	private String issuer;
	private KeyPair keyPair;
	/**
	 * Keyed by issuer, so adding a second identity provider with the same issuer replaces the
	 * first.
	 */
	private Map<String, IDPConfiguration> idps = new HashMap<String, IDPConfiguration>();

	public SPConfiguration(String issuer, KeyPair keyPair) {
		this.issuer = issuer;
		this.keyPair = keyPair;
	}

	/**
	 * The service provider's entity ID, which an assertion's audience must name.
	 */
	public String getIssuer() {
		return issuer;
	}

	public KeyPair getKeyPair() {
		return keyPair;
	}

	/**
	 * Load the identity provider's certificate and trust it under its issuer.
	 */
	public void addIDP(IDPConfiguration idp) throws SAMLException.ConfigurationException {
		// The certificate is loaded before the put, so an identity provider whose certificate
		// fails to load is never registered.
		idp.loadCertificate();
		idps.put(idp.getIssuer(), idp);
	}

	public IDPConfiguration getIDPByIssuer(String issuer) throws SAMLException.InvalidResponseException {
		IDPConfiguration idp = idps.get(issuer);
		// An unregistered issuer refuses the Response rather than raising a configuration error.
		if (idp == null) {
			throw new SAMLException.InvalidResponseException("Unknown issuer: " + issuer);
		}
		return idp;
	}
}
