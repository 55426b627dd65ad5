package isprint.amsamlefix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Arrays;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jdom.JDOMException;
import org.joda.time.DateTimeUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.Configuration;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.ws.soap.soap11.Envelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import idp.IdentityProvider;

/**
 * The service provider's jobs against the stand-in identity provider from stubs/.
 */
public class SAMLProcessorEfixTest {

	static final String IDP_ISSUER = Example.IDP_ISSUER;
	static final String SP_ISSUER = Example.SP_ISSUER;
	static KeyStore.PrivateKeyEntry sp;
	static KeyPair spKeyPair;
	static SAMLProcessorEfix processor;
	static SPConfiguration spConfiguration;
	static IdentityProvider identityProvider;

	@BeforeClass
	public static void setUp() throws Exception {
		sp = Example.loadKey("example/sp.jks", "sp");
		spKeyPair = Example.keyPair(sp);
		spConfiguration = new SPConfiguration(SP_ISSUER, spKeyPair);
		spConfiguration.addIDP(idp(IDP_ISSUER, "stubs/idp.crt"));
		processor = new SAMLProcessorEfix();
		processor.initialize();
		identityProvider = new IdentityProvider(IDP_ISSUER, Example.keyPair(Example.loadKey("stubs/idp.jks", "idp")));
	}

	static IDPConfiguration idp(String issuer, String certFile) {
		IDPConfiguration idp = new IDPConfiguration("idp");
		idp.setIssuer(issuer);
		idp.setCertFile(certFile);
		return idp;
	}

	static String request(Boolean signingRequired) throws Exception {
		return processor.generateAuthnRequest("_req1", SP_ISSUER, "https://sp.example.org/acs", "Example SP",
				spKeyPair, sp.getCertificate(), signingRequired);
	}

	static String respond(String user, PublicKey encryptFor) throws Exception {
		// Always answers a request that required signing. Every response is therefore InResponseTo
		// _req1, with SP_ISSUER, the request's Issuer, as its audience.
		return identityProvider.respond(request(Boolean.TRUE), user, Collections.singletonMap("mail", "alice@example.org"), encryptFor);
	}

	static Element parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
	}

	static List<String> childNames(Element element) {
		List<String> names = new ArrayList<String>();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			// A text node would add null to the list, so the equality checks below also show there
			// is no whitespace between the request's children.
			names.add(child.getLocalName());
		}
		return names;
	}

	@Test
	public void authnRequestIsSignedWhenRequired() throws Exception {
		Element request = parse(request(Boolean.TRUE));
		assertEquals("_req1", request.getAttribute("ID"));
		assertEquals("https://sp.example.org/acs", request.getAttribute("AssertionConsumerServiceURL"));
		assertEquals("Example SP", request.getAttribute("ProviderName"));
		// The signature follows Issuer, as the SAML schema's order of children requires. When
		// signing is not required it is absent, as the last assertion checks.
		assertEquals(Arrays.asList("Issuer", "Signature", "NameIDPolicy"), childNames(request));
		// Registers ID as an XML ID so the signature's same-document reference can be resolved. A
		// plain DOM parse without a schema does not register it.
		request.setIdAttribute("ID", true);
		DOMValidateContext context = new DOMValidateContext(sp.getCertificate().getPublicKey(),
				request.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
		context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));

		assertEquals(Arrays.asList("Issuer", "NameIDPolicy"), childNames(parse(request(Boolean.FALSE))));
	}

	@Test
	public void responseParsesPlainAndEncrypted() throws Exception {
		// With null the assertion comes in the clear. With the SP's own public key it comes as an
		// EncryptedAssertion that must be decrypted with spKeyPair. Both must yield the same
		// fields.
		for (PublicKey encryptFor : new PublicKey[] { null, spKeyPair.getPublic() }) {
			AuthnResponse response = processor.parseAuthnResponse(respond("alice", encryptFor), spConfiguration);
			assertEquals("alice", response.getUserIdentity());
			assertEquals(IDP_ISSUER, response.getIssuer());
			assertEquals("_req1", response.getRequestId());
			assertEquals(Collections.singletonMap("mail", "alice@example.org"), response.getAttributes());
			assertEquals("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport", response.getAuthnContext());
		}
	}

	@Test
	public void responseIsRefused() throws Exception {
		String alice = respond("alice", null);
		// Changing the NameID text after signing breaks the digest, so the response fails
		// signature validation. ">alice<" cannot match inside the mail value.
		assertRefused(SAMLException.SignatureValidationException.class, alice.replace(">alice<", ">mallory<"), spConfiguration);

		SPConfiguration trustsOtherKey = new SPConfiguration(SP_ISSUER, spKeyPair);
		// No certificate file is set. The trusted key comes from the SP's own key store, so the
		// signature is checked against a key that did not make it.
		IDPConfiguration otherKey = idp(IDP_ISSUER, null);
		otherKey.setKeyStoreFile("example/sp.jks");
		otherKey.setKeyAlias("sp");
		trustsOtherKey.addIDP(otherKey);
		assertRefused(SAMLException.SignatureValidationException.class, alice, trustsOtherKey);

		SPConfiguration trustsOtherIssuer = new SPConfiguration(SP_ISSUER, spKeyPair);
		trustsOtherIssuer.addIDP(idp("https://other.example.org", "stubs/idp.crt"));
		// This configuration trusts only another issuer, so the response's issuer is unknown to
		// it.
		assertRefused(SAMLException.InvalidResponseException.class, alice, trustsOtherIssuer);

		// Here assertSame demands SAMLException itself, not any of its subclasses.
		assertRefused(SAMLException.class, respond("", null), spConfiguration);
		// A null user makes the identity provider send a Responder status with no assertion.
		assertRefused(SAMLException.InvalidResponseException.class, respond(null, null), spConfiguration);
		PublicKey notTheSPsKey = Example.loadKey("stubs/idp.jks", "idp").getCertificate().getPublicKey();
		// The assertion is encrypted to the identity provider's key, which the SP's private key
		// cannot decrypt.
		assertRefused(SAMLException.InvalidResponseException.class, respond("alice", notTheSPsKey), spConfiguration);

		SPConfiguration otherSP = new SPConfiguration("https://other-sp.example.org", spKeyPair);
		otherSP.addIDP(idp(IDP_ISSUER, "stubs/idp.crt"));
		// The response's audience is SP_ISSUER, which differs from this SP's issuer.
		assertRefused(SAMLException.InvalidResponseException.class, alice, otherSP);
		// answered an hour ago (expired), and an hour ahead (not yet valid)
		for (long shift : new long[] { -3600000L, 3600000L }) {
			// The identity provider stamps NotBefore at the fixed time and NotOnOrAfter five
			// minutes later. Shifted back an hour, the window closed 55 minutes ago; shifted
			// ahead, it opens an hour from now.
			DateTimeUtils.setCurrentMillisFixed(System.currentTimeMillis() + shift);
			String outOfTime;
			try {
				outOfTime = respond("alice", null);
			} finally {
				// Resetting in finally keeps the fixed clock from reaching the parse below or
				// other tests, so the response is judged against real time.
				DateTimeUtils.setCurrentMillisSystem();
			}
			assertRefused(SAMLException.InvalidTimeException.class, outOfTime, spConfiguration);
		}
	}

	/**
	 * Because the exact class is compared, a subclass of the expected exception also fails. A
	 * response that parses without error fails with its XML in the message.
	 */
	static void assertRefused(Class<? extends SAMLException> expected, String response, SPConfiguration spConfig) {
		try {
			processor.parseAuthnResponse(response, spConfig);
			fail("accepted: " + response);
		} catch (SAMLException e) {
			assertSame(expected, e.getClass());
		}
	}

	@Test
	public void sendSoapWrapsPayloadInBody() {
		Issuer payload = (Issuer) Configuration.getBuilderFactory().getBuilder(Issuer.DEFAULT_ELEMENT_NAME).buildObject(Issuer.DEFAULT_ELEMENT_NAME);
		Envelope envelope = processor.sendSoap(payload);
		// The payload must be the Body's only child, held as an unknown XML object.
		assertEquals(Collections.singletonList(payload), envelope.getBody().getUnknownXMLObjects());
	}

	@Test
	public void lodEncryptXMLStringFindsEncryptedData() throws Exception {
		// The encrypted response holds an EncryptedData element, while the plain one has none and
		// gives null.
		assertEquals("EncryptedData", SAMLProcessorEfix.lodEncryptXMLString(respond("alice", spKeyPair.getPublic()), "EncryptedData").getName());
		assertNull(SAMLProcessorEfix.lodEncryptXMLString(respond("alice", null), "EncryptedData"));
		try {
			// A document with a DOCTYPE must be rejected with JDOMException, even when its entity
			// is harmless.
			SAMLProcessorEfix.lodEncryptXMLString("<!DOCTYPE a [<!ENTITY e \"x\">]><a>&e;</a>", "a");
			fail("DOCTYPE accepted");
		} catch (JDOMException expected) {
		}
	}
}
