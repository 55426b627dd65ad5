/*
 * Defines a checked base exception for SAML handling and four nested subtypes that separate
 * configuration, signature, timing and response-content failures. Callers can catch one kind alone
 * or all of them through the base class.
 */
package isprint.amsamlefix;

/**
 * Checked, so every method that throws it or a subtype must declare or handle it.
 */
public class SAMLException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public SAMLException() {}

    public SAMLException(String message) {
        super(message);
    }

    public SAMLException(String message, Throwable cause) {
        super(message, cause);
    }

    public SAMLException(Throwable cause) {
        super(cause);
    }
    
    /**
     * Thrown by IDPConfiguration.loadCertificate around any failure to obtain the provider
     * certificate.
     */
    public static class ConfigurationException extends SAMLException {
    	
    	private static final long serialVersionUID = 1L;

		public ConfigurationException(String message) {
            super(message);
        }

        public ConfigurationException(String message, Throwable cause) {
            super(cause);
        }

        public ConfigurationException(Throwable cause) {
            super(cause);
        }
    }
    
    /**
     * Like its siblings, it extends SAMLException directly, so a catch for one subtype never
     * catches another.
     */
    public static class SignatureValidationException extends SAMLException {
    	
    	private static final long serialVersionUID = 1L;

		public SignatureValidationException(String message) {
            super(message);
        }

        public SignatureValidationException(String message, Throwable cause) {
            super(cause);
        }

        public SignatureValidationException(Throwable cause) {
            super(cause);
        }
    }
    
    public static class InvalidTimeException extends SAMLException {
    	
    	private static final long serialVersionUID = 1L;

		public InvalidTimeException(String message) {
            super(message);
        }

        public InvalidTimeException(String message, Throwable cause) {
            super(cause);
        }

        public InvalidTimeException(Throwable cause) {
            super(cause);
        }
    }
    
    /**
     * Catching SAMLException itself handles this and the other three subtypes together.
     */
    public static class InvalidResponseException extends SAMLException {
    	
    	private static final long serialVersionUID = 1L;

		public InvalidResponseException(String message) {
            super(message);
        }

        public InvalidResponseException(String message, Throwable cause) {
            super(cause);
        }

        public InvalidResponseException(Throwable cause) {
            super(cause);
        }
    }
}
