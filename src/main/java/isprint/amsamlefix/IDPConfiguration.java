/*
 * Collects the settings for one identity provider, identified by the id fixed at construction: its
 * sign-on URL, issuer, provider name, where its certificate comes from, and whether authentication
 * requests must be signed. Setters fill the fields. loadCertificate then resolves the certificate
 * from either a certificate file or a keystore entry and caches it. getPublicKey and
 * getCertificate read that cached value, so both depend on loadCertificate having succeeded first.
 */
package isprint.amsamlefix;

import java.security.PublicKey;
import java.security.cert.Certificate;

public class IDPConfiguration {

	private String id;
	private String ssoUrl;
	private String issuer;
	private String providerName;
	private String certFile;
	private String keyStoreFile;
	private String keyAlias;
	private String keyStorePass;
	/**
	 * Boxed Boolean, so null can mean not configured, apart from false.
	 */
	private Boolean authnReqRequiredSigning;
	private Certificate cert;

	public IDPConfiguration(String id) {
		this.id = id;
	}
	
	public String getId() {
		return id;
	}

	public String getSSOUrl() {
		return ssoUrl;
	}

	public void setSSOUrl(String url) {
		this.ssoUrl = url;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getProviderName() {
		return providerName;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	/**
	 * cert is null until loadCertificate succeeds, so calling this earlier throws
	 * NullPointerException.
	 */
	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}

	public String getCertFile() {
		return certFile;
	}

	public void loadCertificate() throws SAMLException.ConfigurationException {
		try {
			// A certificate file wins when both sources are set; a file name made only of spaces
			// counts as unset, while the keystore name is not trimmed.
			if (certFile != null && certFile.trim().length() > 0) {
				this.cert = SAMLUtil.getCertificateFromFile("X509", certFile);
			} else if (keyStoreFile != null && keyStoreFile.length() > 0) {
				this.cert = SAMLUtil.getCertificateFromKeyStore(keyStoreFile, keyAlias);
			} else {
				throw new IllegalArgumentException("certificate file or keystore file must be properly configured");
			}
		} catch (Exception e) {
			throw new SAMLException.ConfigurationException(e);
		}
	}

	public Certificate getCertificate() {
		return cert;
	}

	public void setCertFile(String certFile) {
		this.certFile = certFile;
	}

	public String getKeyStoreFile() {
		return keyStoreFile;
	}

	public void setKeyStoreFile(String keyStoreFile) {
		this.keyStoreFile = keyStoreFile;
	}

	public String getKeyStoreAlias() {
		return keyAlias;
	}

	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

	public String getKeyStorePass() {
		return keyStorePass;
	}

	public void setKeyStorePass(String keyStorePass) {
		this.keyStorePass = keyStorePass;
	}

	public void setAuthnReqRequiredSigning(Boolean authnReqRequiredSigning) {
		this.authnReqRequiredSigning = authnReqRequiredSigning;
	}

	public Boolean getAuthnReqRequiredSigning() {
		return authnReqRequiredSigning;
	}

}
