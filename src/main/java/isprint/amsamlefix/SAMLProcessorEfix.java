/*
 * Acts as the service-provider side of SAML 2.0 Web SSO on top of OpenSAML, the JSR 105 XML
 * signature API and Apache XML Security. Outgoing AuthnRequests are built as OpenSAML objects,
 * marshalled to DOM, optionally signed with an enveloped signature and serialized. Incoming
 * Responses are parsed from a string, unmarshalled, decrypted if needed, checked for signature,
 * validity window and audience, and reduced to an AuthnResponse with subject, authn context and
 * attributes. initialize() must run first, because every other instance method relies on the
 * factories it stores in the fields. Parsing uses one DocumentBuilder per thread, and two static
 * helpers search a JDOM tree for an element by name.
 */
package isprint.amsamlefix;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.KeyGenerator;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.EncryptedAssertion;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameIDPolicy;
import org.opensaml.saml2.core.RequestedAuthnContext;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.encryption.Decrypter;
import org.opensaml.saml2.encryption.EncryptedElementTypeEncryptedKeyResolver;
import org.opensaml.saml2.encryption.Encrypter;
import org.opensaml.ws.soap.soap11.Body;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.encryption.DecryptionException;
import org.opensaml.xml.encryption.EncryptionParameters;
import org.opensaml.xml.encryption.KeyEncryptionParameters;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallerFactory;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.security.keyinfo.KeyInfoGeneratorFactory;
import org.opensaml.xml.security.keyinfo.StaticKeyInfoCredentialResolver;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.util.XMLHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/*
 * SAML processor using OpenSAML libraries
 */
public class SAMLProcessorEfix {
	
	/**
	 * Shared by all instances; it records bootstrap, decryption, signature and parsing failures,
	 * and at debug level it logs the full incoming XML.
	 */
	private static final Logger log = LoggerFactory.getLogger(SAMLProcessorEfix.class);
	/** Allowed difference between the clocks of the identity provider and this service provider */
	private static final long CLOCK_SKEW_MILLIS = 3 * 60 * 1000L;
  /**
   * The OpenSAML factories in the next three fields come from the global Configuration once
   * bootstrap has run, so they are null until initialize() succeeds.
   */
  private XMLObjectBuilderFactory objectBuilder;
  private MarshallerFactory marshaller;
  private UnmarshallerFactory unmarshaller;
  /**
   * This is the JSR 105 "DOM" factory. It both signs AuthnRequests and validates Response
   * signatures, and its provider is chosen by a system property.
   */
  private XMLSignatureFactory signatureFactory;
  private DocumentBuilderFactory docBuilderFactory;
  /**
   * Each thread keeps its own builder because a DocumentBuilder is not thread-safe. It is filled
   * lazily by getDocBuilder().
   */
  private final ThreadLocal<DocumentBuilder> docBuilderTL = new ThreadLocal<DocumentBuilder>();
  
  /*
   * Initialize OpenSAML library
   */
  protected void initialize() {
      // This must be called before any parse, sign, marshal or create method, since those read the
      // factories set here.
      initializeOpenSAML();
  }

	/*
   * Bootstrap OpenSAML
   */
  private void initializeOpenSAML(){
      // If any step throws, the error is only logged and printed. Every field assigned after the
      // failing step stays null.
      try {
          // Bootstrapping registers OpenSAML's builders, marshallers and unmarshallers, so it must
          // come before the three Configuration lookups below.
          DefaultBootstrap.bootstrap();
          objectBuilder = Configuration.getBuilderFactory();
          marshaller = Configuration.getMarshallerFactory();
          unmarshaller = Configuration.getUnmarshallerFactory();
          DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
          factory.setNamespaceAware(true);
          // incoming SAML messages must not pull in DTDs or external entities
          factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
          // Turning off XInclude and entity expansion goes with the DOCTYPE ban above. Together
          // they keep parsed documents limited to their own content.
          factory.setXIncludeAware(false);
          factory.setExpandEntityReferences(false);
          docBuilderFactory = factory;
          // The provider class is named by the "jsr105Provider" system property and falls back to
          // the JDK's built-in XML DSig implementation. The class is created reflectively with its
          // no-argument constructor.
          String providerName = System.getProperty("jsr105Provider", "org.jcp.xml.dsig.internal.dom.XMLDSigRI");
          signatureFactory = XMLSignatureFactory.getInstance("DOM", (Provider) Class.forName(providerName).newInstance());
      } catch (Exception e) {
          log.error("Failed to initialize SAMLService", e);
          e.printStackTrace();
      }
  }
  
  /*
   * Method is used to generate Authn Request
   */
  protected String generateAuthnRequest(String requestId, String issuer, String acsUrl,
          String providerName,  KeyPair spKeyPair, Certificate spCert, Boolean signingRequired)
          throws SAMLException {
      // Passing null for the authn-context list means no RequestedAuthnContext classes are built
      // on this path.
      AuthnRequest request = createAuthnRequest(requestId, issuer, acsUrl,
              providerName, spKeyPair, spCert, null);
      // A request is signed only when signingRequired is true and a key pair is given. Otherwise
      // it is serialized unsigned.
      return marshalAndSignAuthnRequest(request, spKeyPair, spCert, signingRequired);
  }
	
  /*
   * Method id used to parse and validate SAML Response
   */
  protected AuthnResponse parseAuthnResponse(String authnResponse, SPConfiguration spConfig)
          throws SAMLException.InvalidResponseException, SAMLException.InvalidTimeException,
                 SAMLException.SignatureValidationException, SAMLException {
      // Parse failures surface as RuntimeException. A well-formed root element that is not a
      // samlp:Response fails this cast with ClassCastException.
      Response response = (Response) createSAMLObject(authnResponse);
      String responseId = response.getID();
      String requestId = response.getInResponseTo();
      Assertion assertion = null;
      // Only the first assertion is read, and an encrypted one is preferred over a plain one. A
      // decryption failure makes decryptSAMLAssertion return null, which ends in the "no
      // assertion" error below.
      if (response.getEncryptedAssertions() != null && response.getEncryptedAssertions().size() > 0) {
          EncryptedAssertion encryptedAssertion = response.getEncryptedAssertions().get(0);
          assertion = decryptSAMLAssertion(spConfig.getKeyPair().getPrivate(), encryptedAssertion);
      } else if (response.getAssertions() != null && response.getAssertions().size() > 0) {
          assertion = response.getAssertions().get(0);
      }
      if (assertion == null) {
          throw new SAMLException.InvalidResponseException("Response has no assertion that can be read");
      }
      Issuer issuerObj = response.getIssuer();
      // The Response-level Issuer wins. The assertion's Issuer is only a fallback when the
      // Response has none.
      if (issuerObj == null) {
          // try assertion's issuer
          issuerObj = assertion.getIssuer();
      }
      if (issuerObj == null) {
          throw new SAMLException.InvalidResponseException("Issuer is required as part of the response or assertion");
      }
      String issuer = issuerObj.getValue();
      // check Issuer
      IDPConfiguration idp = spConfig.getIDPByIssuer(issuer);
      // Verify response signature
      Set<String> signedIds = validateSAMLObjectSignature(idp.getPublicKey(), response.getDOM()
              .getOwnerDocument());
      // Validating the signature alone is not enough. One of the validated references must point
      // at the Response itself or an element enclosing it, so a signature that covers only the
      // assertion is rejected here.
      if (!isElementSigned(response.getDOM().getOwnerDocument(), signedIds, response.getDOM())) {
          throw new SAMLException.SignatureValidationException("Response is not signed");
      }
      // Assertion conditions: validity period and audience
      Conditions conditions = assertion.getConditions();
      DateTime now = new DateTime();
      // Both bounds are widened by CLOCK_SKEW_MILLIS. With NotBefore 10:05:00, a check at 10:01:00
      // gives 10:04:00, which is still before, so it is rejected, while 10:02:30 passes. With
      // NotOnOrAfter 10:00:00, a check at 10:02:00 gives 09:59:00 and passes, but 10:03:00 gives
      // exactly 10:00:00 and is rejected.
      if (conditions != null
              && ((conditions.getNotBefore() != null && now.plus(CLOCK_SKEW_MILLIS).isBefore(conditions.getNotBefore()))
              || (conditions.getNotOnOrAfter() != null && !now.minus(CLOCK_SKEW_MILLIS).isBefore(conditions.getNotOnOrAfter())))) {
          throw new SAMLException.InvalidTimeException("Assertion is not valid at " + now);
      }
      // every audience restriction, and at least one, must name this service provider
      List<AudienceRestriction> restrictions = conditions != null ? conditions.getAudienceRestrictions()
              : Collections.<AudienceRestriction>emptyList();
      // The flag starts true only if there is at least one AudienceRestriction, so an assertion
      // with no Conditions or no restrictions is rejected.
      boolean forThisSP = restrictions.size() > 0;
      // Each restriction must list this SP's issuer among its audiences. For example, restrictions
      // [A, SP] and [B] fail because the second does not name SP.
      for (AudienceRestriction restriction : restrictions) {
          boolean named = false;
          for (Audience audience : restriction.getAudiences()) {
              named |= spConfig.getIssuer().equals(audience.getAudienceURI());
          }
          forThisSP &= named;
      }
      if (!forThisSP) {
          throw new SAMLException.InvalidResponseException("Assertion is not meant for " + spConfig.getIssuer());
      }
      String assertionId = assertion.getID();
      // Assertion issue time
      long assertionTime = assertion.getIssueInstant().getMillis();
      // get Subject
      String userIdentity = getSubject(assertion.getSubject());
      // authn context
      String authnContext = null;
      // Only the first AuthnStatement is consulted. Each step down to the class reference is
      // null-checked, so authnContext simply stays null when any part is absent.
      AuthnStatement authnStatement = assertion.getAuthnStatements().size() > 0 ? assertion.getAuthnStatements().get(0) : null;
      if (authnStatement != null && authnStatement.getAuthnContext() != null
              && authnStatement.getAuthnContext().getAuthnContextClassRef() != null) {
          authnContext = authnStatement.getAuthnContext().getAuthnContextClassRef().getAuthnContextClassRef();
      }
      AuthnResponse result = new AuthnResponse(responseId, assertionId, requestId, issuer, assertionTime,
              userIdentity, authnContext);
      // Get Attributes
      result.getAttributes().putAll(getAttributes(assertion.getAttributeStatements()));
      return result;
  }
  
  /*
   * Wraps the payload in a SOAP envelope
   */
  protected Envelope sendSoap(XMLObject payload) {
      // The payload becomes the only child of a SOAP 1.1 Body inside a new Envelope. The method
      // only builds the envelope and nothing here transmits it.
      Envelope envelope = (Envelope) objectBuilder.getBuilder(Envelope.DEFAULT_ELEMENT_NAME)
              .buildObject(Envelope.DEFAULT_ELEMENT_NAME);
      Body body = (Body) objectBuilder.getBuilder(Body.DEFAULT_ELEMENT_NAME).buildObject(Body.DEFAULT_ELEMENT_NAME);
      body.getUnknownXMLObjects().add(payload);
      envelope.setBody(body);
      return envelope;
  }
  
  /*
   * method is used marshall and sign the AuthRequest
   */
  private String marshalAndSignAuthnRequest(AuthnRequest request, KeyPair spKeyPair, Certificate spCert,
          boolean signingRequired) throws SAMLException {
      // Marshalling must come first because signing and serialization both work on the DOM that
      // marshall() attaches to the request.
      marshall(request);
      // Sign Authn Request
      if (spKeyPair != null && signingRequired) {
          signSAMLObject(spKeyPair, spCert, request.getDOM());
      }
      // The DOM is serialized after signing, so the string includes the Signature element moved
      // into place after Issuer.
      return XMLHelper.nodeToString(request.getDOM());
  }
  
  /*
   * method used to decrypt the SAML Assertion
   */
  private Assertion decryptSAMLAssertion(PrivateKey privateKey, EncryptedAssertion encryptedAssertion) {
      // Only the private key is set on the credential. It is used to unwrap the EncryptedKey that
      // carries the assertion's symmetric key.
      BasicX509Credential decryptionCredential = new BasicX509Credential();
      decryptionCredential.setPrivateKey(privateKey);
      StaticKeyInfoCredentialResolver skicr = new StaticKeyInfoCredentialResolver(decryptionCredential);
      // With no data-key resolver given, the data key is recovered from an EncryptedKey found by
      // EncryptedElementTypeEncryptedKeyResolver, which looks for EncryptedKey elements within the
      // EncryptedAssertion.
      Decrypter decrypter = new Decrypter(null, skicr, new EncryptedElementTypeEncryptedKeyResolver());
      Assertion decryptedAssertion = null;
      try {
          decryptedAssertion = decrypter.decrypt(encryptedAssertion);
      } catch (DecryptionException de) {
          // A decryption error is logged and swallowed, so callers receive null instead of an
          // exception.
          log.error("Exception when encrypting assertion", de);
      }
      return decryptedAssertion;
  }
  
  /*
   * method to create SAML Authn Request
   */
  private AuthnRequest createAuthnRequest(String requestId, String issuer,
          String acsUrl, String providerName, KeyPair spKeyPair, Certificate spCert, List<String> authnContexts)
          throws SAMLException {
      // All objects here come from OpenSAML builders, so initialize() must have run first.
      AuthnRequest request = create(AuthnRequest.class, AuthnRequest.DEFAULT_ELEMENT_NAME);
      request.setID(requestId);
      DateTime now = new DateTime();
      request.setIssueInstant(now);
      request.setAssertionConsumerServiceURL(acsUrl);
      request.setProviderName(providerName);
      // Asks the identity provider to return its Response by HTTP POST to the acsUrl set above.
      request.setProtocolBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
      // IsPassive is false, so the identity provider may interact with the user to authenticate.
      request.setIsPassive(Boolean.FALSE);

      // Issuer
      Issuer samlIssuer = create(Issuer.class, Issuer.DEFAULT_ELEMENT_NAME);
      samlIssuer.setValue(issuer);
      request.setIssuer(samlIssuer);
      if (authnContexts != null && authnContexts.size() > 0) {
          // RequestedAuthnContext
          RequestedAuthnContext rac = create(RequestedAuthnContext.class,
                  RequestedAuthnContext.DEFAULT_ELEMENT_NAME);
          for (String ac : authnContexts) {
              AuthnContextClassRef classRef = create(AuthnContextClassRef.class,
                      AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
              classRef.setAuthnContextClassRef(ac);
              rac.getAuthnContextClassRefs().add(classRef);
          }
      }
      NameIDPolicy nameIdPolicy = create(NameIDPolicy.class, NameIDPolicy.DEFAULT_ELEMENT_NAME);
      // The "unspecified" NameID format leaves the choice of identifier format to the identity
      // provider.
      nameIdPolicy.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
      request.setNameIDPolicy(nameIdPolicy);
      return request;
  }
  
  /*
   * method is used to get the Attributes from SAML assertion
   */
  private Map<String, String> getAttributes(List<AttributeStatement> statements) {
      // Keys are attribute Names. When the same Name appears twice, across statements or within
      // one, the later value overwrites the earlier.
      Map<String, String> resultMap = new HashMap<String, String>();
      for (AttributeStatement stmt : statements) {
          for (Attribute attr : stmt.getAttributes()) {
              // only the first value of each attribute is used
              if (!attr.getAttributeValues().isEmpty()) {
                  try {
                      XMLObject value = attr.getAttributeValues().get(0);
                      // Values are kept only when they unmarshalled as XSAny. Attribute values of
                      // other XMLObject types are skipped silently.
                      if (value instanceof XSAny) {
                          resultMap.put(attr.getName(), ((XSAny)value).getTextContent());
                      }
                  } catch (Exception e) {
                      // A failure on one attribute is logged and only that attribute is skipped,
                      // so the rest are still collected.
                      log.warn("Exception occurred when retrieving attribute: " + attr.getName(), e);
                      continue;
                  }
              }
          }
      }
      return resultMap;
  }
  
  /*
   * method is used to get Subject from SAML assertion
   */
  private String getSubject(Subject subject) throws SAMLException {
      if (subject == null) {
          throw new IllegalArgumentException("Subject is not specified");
      }
      String result = null;
      // Only NameID is read. A Subject that identifies the user some other way yields no value and
      // fails the check below.
      if (subject.getNameID() != null) {
          result = subject.getNameID().getValue();
      }
      if (result == null || result.length() == 0){
          throw new SAMLException("Subject is not specified properly");
      }
      return result;
  }
  
  
    /*
     * method is internal used to validate is the element signed in SAML response
     */
    private boolean isElementSigned(Document ownerDocument,
            Set<String> signedReferenceIds, Element element) throws SAMLException.SignatureValidationException {
        try {
            // Document.getElementById finds only attributes registered as IDs on the DOM, so
            // lookups depend on how the document was built.
            for (String id : signedReferenceIds) {
                Element el = ownerDocument.getElementById(id);
                // compareDocumentPosition returns 0 when both nodes are the same. It sets
                // CONTAINED_BY when element lies inside el, for example when el is the Response
                // and element is its Assertion.
                short position = el.compareDocumentPosition(element);
                // element is the referenced element itself or one of its descendants
                if (position == 0
                        || (position & Node.DOCUMENT_POSITION_CONTAINED_BY) == Node.DOCUMENT_POSITION_CONTAINED_BY) {
                    return true;
                }
            }
        } catch (Exception e) {
            log.error("Failed to check whether element is signed", e);
            return false;
        }
        return false;
    }
    
    /*
     * method is used to validate the signature of SAML response and return the signed reference IDs
     */
    private Set<String> validateSAMLObjectSignature(PublicKey key, Document ownerDocument) throws SAMLException.SignatureValidationException {
    	try {
    		//<ds:Signature xmlns:ds="http://www.w3.org/2000/09/xmldsig#">
    		NodeList nl = ownerDocument.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
    		// A document without any ds:Signature element fails here, and the catch block turns
    		// this into SignatureValidationException.
    		if (nl.getLength() == 0) {
    			throw new Exception("Cannot find Signature element");
    		}
    		// Only the first Signature in document order is validated, using the identity
    		// provider's public key instead of any KeyInfo in the message.
    		DOMValidateContext valContext = new DOMValidateContext(key, nl.item(0));
    		XMLSignature signature = signatureFactory.unmarshalXMLSignature(valContext);
    		// Core validity requires both the SignatureValue and every Reference digest to check
    		// out.
    		boolean coreValidity = signature.validate(valContext);
    		if (coreValidity) {
    			Set referenceIds = new HashSet();
    			for(Object i: signature.getSignedInfo().getReferences()){
    				Reference r = (Reference)i;
    				String uri = r.getURI();
    				// Only same-document fragment URIs are collected, for example "#_abc" becomes
    				// "_abc". An empty URI that means the whole document adds nothing.
    				if(uri != null && uri.startsWith("#")){
    					referenceIds.add(uri.substring(1));
    				}
    			}
    			return referenceIds;
    		}else{
    			// Check core validation status
    			boolean sv = signature.getSignatureValue().validate(valContext);
    			log.info("signature validation status: " + sv);
    			// When the signature value itself fails, references are checked in order and the
    			// first failing one throws. That exception is then wrapped by the catch below.
    			if (sv == false) {
    				// Check the validation status of each Reference
    				Iterator i = signature.getSignedInfo().getReferences().iterator();
    				for (int j=0; i.hasNext(); j++) {
    					boolean refValid = ((Reference) i.next()).validate(valContext);
    					if(!refValid){
    						throw new RuntimeException("ref[" + j + "] validity status: " + refValid);
    					}
    				}
    			}
    		}
    	} catch (Exception e) {
    		log.error("Failed to validate SAML object signature", e);
    		throw new SAMLException.SignatureValidationException(e);
    	}

    	// Reached when core validation failed without an exception being thrown. The empty set
    	// makes isElementSigned return false, so parseAuthnResponse reports "Response is not
    	// signed".
    	return Collections.emptySet();	
    }
    
        /**
     * Encrypt SAML assertion using recipient's public key
     * @param publicKey
     * @param assertion
     * @return encrypted assertion
     */
    private EncryptedAssertion encryptSAMLAssertion(PublicKey publicKey, Assertion assertion) {
        // Content is encrypted with AES-128-CBC. The AES key is generated by the Encrypter and
        // wrapped with RSA-OAEP under the recipient's public key.
        EncryptionParameters encParams = new EncryptionParameters();
        encParams.setAlgorithm("http://www.w3.org/2001/04/xmlenc#aes128-cbc");

        BasicX509Credential keyEncryptionCredential = new BasicX509Credential();
        keyEncryptionCredential.setPublicKey(publicKey);

        KeyEncryptionParameters kekParams = new KeyEncryptionParameters();

        kekParams.setEncryptionCredential(keyEncryptionCredential);
        kekParams.setAlgorithm("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p");

        // The KeyInfo generator is the global default for this credential type, and it describes
        // the recipient key inside the EncryptedKey.
        KeyInfoGeneratorFactory kigf = Configuration.getGlobalSecurityConfiguration().getKeyInfoGeneratorManager()
                .getDefaultManager().getFactory(keyEncryptionCredential);
        kekParams.setKeyInfoGenerator(kigf.newInstance());

        Encrypter samlEncrypter = new Encrypter(encParams, kekParams);
        // PEER placement puts the EncryptedKey beside the EncryptedData inside the
        // EncryptedAssertion instead of nesting it in the data's KeyInfo.
        samlEncrypter.setKeyPlacement(Encrypter.KeyPlacement.PEER);
        EncryptedAssertion encryptedAssertion = null;
        try {
            encryptedAssertion = samlEncrypter.encrypt(assertion);
        } catch (Exception e) {
            // Failures are logged and null is returned, unlike encryptSAMLObject, which rethrows.
            log.error("Exception when encrypting assertion", e);
        }
        return encryptedAssertion;
    }

    /**
     * Encrypts the element in place with a fresh AES-128 key, which is
     * wrapped with the given public key (RSA-OAEP).
     * @param publicKey - Public key for encryption
     * @param object - element to encrypt
     */
    private void encryptSAMLObject(PublicKey publicKey, Element object) {
        try {
            XMLCipher cipher = XMLCipher.getInstance("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p");
            // WRAP_MODE uses this cipher only to wrap the symmetric key with the public key, while
            // the separate dataCipher encrypts the content.
            cipher.init(XMLCipher.WRAP_MODE, publicKey);

            // Now, generate a symmetric key that we use for
            // doing the encryption
            // of the document.
            String jceAlgorithmName = "AES";
            KeyGenerator keyGenerator = KeyGenerator.getInstance(jceAlgorithmName);
            keyGenerator.init(128);
            Key symmetricKey = keyGenerator.generateKey();
            
            // The wrapped key is created in the element's own document so it can be placed into
            // that document's KeyInfo.
            EncryptedKey encKey = cipher.encryptKey(object.getOwnerDocument(), symmetricKey);
            
            // Initialize an XMLCipher for encryption
            XMLCipher dataCipher = XMLCipher.getInstance("http://www.w3.org/2001/04/xmlenc#aes128-cbc");
            dataCipher.init(XMLCipher.ENCRYPT_MODE, symmetricKey);
            
            // The EncryptedData template is taken before doFinal so the KeyInfo holding the
            // wrapped key is emitted with it.
            EncryptedData encData = dataCipher.getEncryptedData();
            
            KeyInfo keyInfo = new KeyInfo(object.getOwnerDocument());
            keyInfo.add(encKey);
            
            encData.setKeyInfo(keyInfo);
            
            // The flag true encrypts the element's content, not the element, so the element stays
            // in the tree and its children are replaced by EncryptedData.
            dataCipher.doFinal(object.getOwnerDocument(), object, true);
        } catch (Exception e) {
            log.error("Failed to encrypt SAML object", e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Sign the main XML element with an enveloped signature
     * (SHA1 digest, exclusive C14N, DSA-SHA1 or RSA-SHA1 depending on the key)
     * and move the signature right after the Issuer element.
     * 
     * @param keyPair   - Key Pair for signing
     * @param certificate - Certificate for signing
     * @param object   - SAML XML element for signing
     */
    private void signSAMLObject(KeyPair keyPair, Certificate certificate, Element object) {
        // The element must carry an ID attribute. An absent one gives the reference "#", which
        // does not point at the element.
        try {

            // Create a Reference to the element by its ID attribute, with
            // the SHA1 digest algorithm, the ENVELOPED Transform and
            // exclusive canonicalization.
            Reference ref = signatureFactory.newReference("#"+object.getAttribute("ID"), signatureFactory.newDigestMethod(
                    "http://www.w3.org/2000/09/xmldsig#sha1", null), Arrays.asList(signatureFactory.newTransform(
                    "http://www.w3.org/2000/09/xmldsig#enveloped-signature", (TransformParameterSpec) null),
                    signatureFactory.newTransform("http://www.w3.org/2001/10/xml-exc-c14n#", (TransformParameterSpec) null)), null, null);

            // Create the SignatureMethod based on the type of key
            SignatureMethod method = null;
            // The key type of the pair decides both the algorithm and what goes in KeyInfo. A DSA
            // key publishes its raw public KeyValue, and an RSA key publishes the certificate as
            // X509Data.
            KeyInfoFactory kFactory = signatureFactory.getKeyInfoFactory();
            javax.xml.crypto.dsig.keyinfo.KeyInfo keyInfo = null;
            if (keyPair.getPublic() instanceof DSAPublicKey) {
                method = signatureFactory.newSignatureMethod("http://www.w3.org/2000/09/xmldsig#dsa-sha1", null);
                keyInfo = kFactory.newKeyInfo(Collections
                        .singletonList(kFactory.newKeyValue(keyPair.getPublic())));
            } else if (keyPair.getPublic() instanceof RSAPublicKey) {
                method = signatureFactory.newSignatureMethod("http://www.w3.org/2000/09/xmldsig#rsa-sha1", null);
                keyInfo = kFactory.newKeyInfo(Collections
                        .singletonList(kFactory.newX509Data(Collections.singletonList(certificate))));
            } else {
                throw new RuntimeException("public key is not of a supported type, pubKey=" + keyPair.getPublic());
            }

            // Create the SignedInfo.
            SignedInfo si = signatureFactory.newSignedInfo(signatureFactory.newCanonicalizationMethod(
                    "http://www.w3.org/2001/10/xml-exc-c14n#", (C14NMethodParameterSpec) null), method, Collections
                    .singletonList(ref));

            // Create the signature
            XMLSignature signature = signatureFactory.newXMLSignature(si, keyInfo);

            // Create a DOMSignContext and specify the signing PrivateKey and
            // location of the resulting XMLSignature's parent element
            DOMSignContext signContext = new DOMSignContext(keyPair.getPrivate(), object);
            // This makes the signature elements serialize as ds:Signature and so on, instead of
            // with a default namespace.
            signContext.setDefaultNamespacePrefix("ds");
            // Marshal, generate (and sign) the enveloped signature
            signature.sign(signContext);

            // The Signature element has been appended at the end of the
            // element; move it right after the <Issuer> element.
            Node signatureElement = object.getLastChild();
            // <Issuer> is normally the first child
            boolean foundIssuer = false;
            Node elementAfterIssuer = null;
            NodeList children = object.getChildNodes();
            // Scans for the first element whose local name is Issuer and records whatever node
            // follows it. That node may be a text node when the DOM has whitespace.
            for (int c = 0; c < children.getLength(); c++) {
                Node child = children.item(c);
                if (foundIssuer) {
                    elementAfterIssuer = child;
                    break;
                }
                if (child.getNodeType() == Node.ELEMENT_NODE && child.getLocalName().equals("Issuer"))
                    foundIssuer = true;
            }
            if (foundIssuer) {
                // If Issuer was the last child before signing, the node after it is already the
                // Signature, so nothing moves. SAML's schema expects ds:Signature right after
                // Issuer.
                if (elementAfterIssuer != signatureElement) {
                    // insert the signature element just after <Issuer>
                    object.removeChild(signatureElement);
                    // Moving the Signature after signing does not change the digest, because the
                    // enveloped-signature transform removes it before canonicalization wherever it
                    // sits.
                    object.insertBefore(signatureElement, elementAfterIssuer);
                }
            } else {
                if (object.getFirstChild() != signatureElement) {
                    // no Issuer: insert the signature element before the first child
                    object.removeChild(signatureElement);
                    // Without an Issuer the Signature becomes the first child of the element.
                    object.insertBefore(signatureElement, object.getFirstChild());
                }
            }

        } catch (Exception e) {
            log.error("Failed to sign SAML object", e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Create SAML Object from the string of XML
     * @param xmlString
     * @return SAML Object
     */
    private XMLObject createSAMLObject(String xmlString) {
        byte[] xmlBytes;
        try {
            if (log.isDebugEnabled())
                log.debug("xmlString: " + xmlString);
            // The string is encoded as UTF-8 explicitly, so parsing does not depend on the
            // platform's default charset.
            xmlBytes = xmlString.getBytes("UTF-8");
            if (log.isDebugEnabled())
                log.debug("xmlBytes: " + xmlBytes.length);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Charset is not UTF-8", e);
        }

        try {
            // Uses the calling thread's builder, which carries the DOCTYPE and XInclude settings
            // from initialization.
            Document doc = getDocBuilder().parse(new ByteArrayInputStream(xmlBytes));
            // The root element picks its own unmarshaller by element name, so any registered SAML
            // type can be returned. Callers must cast.
            return fromElement(doc.getDocumentElement());
        } catch (Exception e) {
            log.error("Failed to parse XML string", e);
            throw new RuntimeException("Failed to parse XML string", e);
        }
    }

    /**
     * OpenSAML style way to get the XMLObject from a DOM Element 
     * @param element
     * @return 
     * @throws IOException
     * @throws UnmarshallingException
     * @throws SAXException
     */
    private XMLObject fromElement(Element element) 
                    throws IOException, 
                            UnmarshallingException,
                            SAXException {
            // getUnmarshaller returns null for an unregistered element, and this call then throws
            // NullPointerException instead of UnmarshallingException.
            return unmarshaller.getUnmarshaller(element).unmarshall(element);
    }

    /**
     * OpenSAML style way to get the XMLObject from a DOM Element,
     * using the unmarshaller registered for the given element name
     * @param targetElement
     * @param element
     * @return
     * @throws IOException
     * @throws UnmarshallingException
     * @throws SAXException
     */
    private XMLObject fromElement(QName targetElement, Element element) 
                    throws IOException, 
                            UnmarshallingException,
                            SAXException {
            // This variant chooses the unmarshaller by the given name instead of by the element's
            // own name.
            return unmarshaller.getUnmarshaller(targetElement).unmarshall(element);
    }
    /**
     * Factory method for SAML object 
     * @param cls
     * @param qname
     * @return
     */
    private <T> T create(Class<T> cls, QName qname) {
        // The common case where the builder and the produced element share one QName.
        return create(cls, qname, qname);
    }
    
    /**
     * Factory method for SAML object
     * @param cls
     * @param builderQName
     * @param objectQName
     * @return new object 
     */
    @SuppressWarnings("unchecked")
    private <T> T create(Class<T> cls, QName builderQName, QName objectQName) {
        // This reads the global builder factory directly instead of the objectBuilder field. The
        // unchecked cast means a wrong cls surfaces only at the caller's assignment.
        return (T) Configuration.getBuilderFactory().getBuilder(builderQName).buildObject(objectQName);
    }
    /**
     * OpenSAML style way to get the XMLObject to a W3 Document 
     * @param object
     * @return Document
     * @throws IOException
     * @throws MarshallingException
     * @throws TransformerException
     */
    @SuppressWarnings("unused")
    private Document asDOMDocument(XMLObject object)
            throws IOException, 
                    MarshallingException, 
                    TransformerException {
        Document document = getDocBuilder().newDocument();
        Marshaller out = marshaller.getMarshaller(object);
        // Marshalling into the new document makes the object's element that document's root.
        out.marshall(object, document);
        return document;
    }
    
    /**
     * Marshal SAML object to the XML
     * @param object
     */
    private void marshall(XMLObject object) {
        Marshaller out = marshaller.getMarshaller(object);
        try {
            // Afterwards the object holds its DOM, which later getDOM() calls rely on. Errors are
            // rethrown unchecked.
            out.marshall(object);
        } catch (Exception e) {
            log.error("Failed to marshall object to XML", e);
            throw new RuntimeException(e);
        }       
    }
    
    /**
     * Marshal SAML object to the XML string
     * @param object
     */ 
    @SuppressWarnings("unused")
	private String marshallToString(XMLObject object) {
        Marshaller out = marshaller.getMarshaller(object);
        try {
            out.marshall(object);
        } catch (Exception e) {
            log.error("Failed to marshall object to XML", e);
            throw new RuntimeException(e);
        }
        // Serializes the DOM cached by the marshalling step just above.
        return XMLHelper.nodeToString(object.getDOM());
    }



    /**
     * Get (lazily-initalized, reentrant) thread-local {@link DocumentBuilder}
     * 
     * @return {@link DocumentBuilder}
     */  
    private DocumentBuilder getDocBuilder() {
        DocumentBuilder docBuilder = docBuilderTL.get();
        if (docBuilder == null) {
            try {
                // Builders come from the factory configured in initializeOpenSAML, so this fails
                // with NullPointerException if initialization did not complete.
                docBuilder = docBuilderFactory.newDocumentBuilder();
                docBuilderTL.set(docBuilder);
            } catch (ParserConfigurationException e) {
                throw new RuntimeException("Exception when creating new DocumentBuilder", e);
            }
        }
        // reset() restores the factory settings on every call, so a reused builder carries no
        // state from its previous parse.
        docBuilder.reset();
        return docBuilder;
    }

    
    
    
    /**
     * Runs a depth-first search, in child order, for the first element whose JDOM name matches
     * elementName. A matching element is returned without searching inside it, and a non-matching
     * leaf yields null.
     */
    public static org.jdom.Element getEncrypData(org.jdom.Element e, String elementName) {
    	
    	org.jdom.Element obj = null;
    	
		// Descends only into non-matching elements that have children. For example, in a Response
		// containing an EncryptedAssertion with an EncryptedData inside, searching "EncryptedData"
		// walks down the first branch that holds one.
		if(e.hasChildren() && !e.getName().equals(elementName)) {
                List<org.jdom.Element> list = e.getChildren();
                for(org.jdom.Element element:list) {
            		obj = getEncrypData(element, elementName);
            		// The first hit in document order ends the search. Later siblings are not
            		// examined.
            		if (obj != null)
            			return obj;
                }
    	}else if(e.getName().equals(elementName)) {
    		return e;
    	}
    	return obj;
    }
    
    
    
    public static org.jdom.Element lodEncryptXMLString(String xmlString, String elementName) throws JDOMException {
    	// Creates a non-validating builder. Rejecting DOCTYPEs matches the DOM parser settings
    	// used for SAML messages.
    	SAXBuilder saxBuilder = new SAXBuilder(false);
    	// reject DTDs so no external entities are resolved
    	saxBuilder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    	// getBytes() without a charset uses the platform default encoding, unlike
    	// createSAMLObject, which uses UTF-8.
    	org.jdom.Document document = saxBuilder.build(new ByteArrayInputStream(xmlString.getBytes()));
    	org.jdom.Element root = document.getRootElement();
    	
    	// Returns null when no element with that name exists anywhere in the document.
    	return getEncrypData(root, elementName);
    }

}
