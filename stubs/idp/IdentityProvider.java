/*
 * Stand-in for the SAML 2.0 identity provider (IdP) that the library's service provider talks to:
 * a peer for the example and the tests, no part of the library. It answers an AuthnRequest with a
 * signed Response for a user, valid for five minutes and meant for the requesting service provider,
 * built with OpenSAML 2 and signed with JSR 105.
 */
package idp;

import java.io.StringReader;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.encryption.Encrypter;
import org.opensaml.xml.encryption.EncryptionParameters;
import org.opensaml.xml.encryption.KeyEncryptionParameters;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.impl.XSAnyBuilder;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class IdentityProvider {

	private final String issuer;
	private final KeyPair signingKey;

	public IdentityProvider(String issuer, KeyPair signingKey) throws Exception {
		DefaultBootstrap.bootstrap();
		this.issuer = issuer;
		this.signingKey = signingKey;
	}

	/**
	 * Answer an AuthnRequest for a user with a signed Response.
	 * 
	 * @param userIdentity the user, or null to answer that authentication failed: a Responder status and no assertion
	 * @param encryptFor the service provider's public key to encrypt the assertion to, or null to send it plain
	 * @return the Response XML
	 */
	public String respond(String authnRequest, String userIdentity, Map<String, String> attributes, PublicKey encryptFor) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document request = factory.newDocumentBuilder().parse(new InputSource(new StringReader(authnRequest)));
		String requestId = request.getDocumentElement().getAttribute("ID");
		String requester = request.getElementsByTagNameNS(Issuer.DEFAULT_ELEMENT_NAME.getNamespaceURI(), "Issuer").item(0).getTextContent();
		DateTime now = new DateTime();

		Response response = build(Response.DEFAULT_ELEMENT_NAME);
		response.setID("_" + UUID.randomUUID());
		response.setInResponseTo(requestId);
		response.setIssueInstant(now);
		response.setIssuer(issuer());

		Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
		assertion.setID("_" + UUID.randomUUID());
		assertion.setIssueInstant(now);
		assertion.setIssuer(issuer());
		Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
		NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
		nameId.setValue(userIdentity);
		subject.setNameID(nameId);
		assertion.setSubject(subject);
		Audience audience = build(Audience.DEFAULT_ELEMENT_NAME);
		audience.setAudienceURI(requester);
		AudienceRestriction audienceRestriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
		audienceRestriction.getAudiences().add(audience);
		Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
		conditions.setNotBefore(now);
		conditions.setNotOnOrAfter(now.plusMinutes(5));
		conditions.getAudienceRestrictions().add(audienceRestriction);
		assertion.setConditions(conditions);

		AuthnContextClassRef classRef = build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
		classRef.setAuthnContextClassRef(AuthnContext.PPT_AUTHN_CTX);
		AuthnContext authnContext = build(AuthnContext.DEFAULT_ELEMENT_NAME);
		authnContext.setAuthnContextClassRef(classRef);
		AuthnStatement authnStatement = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
		authnStatement.setAuthnInstant(now);
		authnStatement.setAuthnContext(authnContext);
		assertion.getAuthnStatements().add(authnStatement);

		AttributeStatement attributeStatement = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
		for (Map.Entry<String, String> entry : attributes.entrySet()) {
			Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
			attribute.setName(entry.getKey());
			XSAny value = new XSAnyBuilder().buildObject(AttributeValue.DEFAULT_ELEMENT_NAME);
			value.setTextContent(entry.getValue());
			attribute.getAttributeValues().add(value);
			attributeStatement.getAttributes().add(attribute);
		}
		assertion.getAttributeStatements().add(attributeStatement);

		if (userIdentity == null) {
			StatusCode statusCode = build(StatusCode.DEFAULT_ELEMENT_NAME);
			statusCode.setValue(StatusCode.RESPONDER_URI);
			Status status = build(Status.DEFAULT_ELEMENT_NAME);
			status.setStatusCode(statusCode);
			response.setStatus(status);
		} else if (encryptFor == null) {
			response.getAssertions().add(assertion);
		} else {
			response.getEncryptedAssertions().add(encrypter(encryptFor).encrypt(assertion));
		}
		Element element = Configuration.getMarshallerFactory().getMarshaller(response).marshall(response);
		sign(element, response.getIssuer().getDOM().getNextSibling());
		return XMLHelper.nodeToString(element);
	}

	/**
	 * AES-128-CBC for the data, its key wrapped with RSA-OAEP for the recipient and placed beside the data.
	 */
	private Encrypter encrypter(PublicKey recipient) {
		EncryptionParameters dataParams = new EncryptionParameters();
		dataParams.setAlgorithm("http://www.w3.org/2001/04/xmlenc#aes128-cbc");
		BasicX509Credential credential = new BasicX509Credential();
		credential.setPublicKey(recipient);
		KeyEncryptionParameters keyParams = new KeyEncryptionParameters();
		keyParams.setEncryptionCredential(credential);
		keyParams.setAlgorithm("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p");
		Encrypter encrypter = new Encrypter(dataParams, keyParams);
		encrypter.setKeyPlacement(Encrypter.KeyPlacement.PEER);
		return encrypter;
	}

	/**
	 * Enveloped signature of the element (exclusive C14N, RSA-SHA256, SHA-256 digest), put before nextSibling.
	 */
	private void sign(Element element, org.w3c.dom.Node nextSibling) throws Exception {
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		Reference reference = factory.newReference("#" + element.getAttribute("ID"), factory.newDigestMethod(DigestMethod.SHA256, null),
				Arrays.asList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
						factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
		SignedInfo signedInfo = factory.newSignedInfo(factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				factory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(reference));
		DOMSignContext context = new DOMSignContext(signingKey.getPrivate(), element, nextSibling);
		context.setDefaultNamespacePrefix("ds");
		factory.newXMLSignature(signedInfo, null).sign(context);
	}

	private Issuer issuer() {
		Issuer result = build(Issuer.DEFAULT_ELEMENT_NAME);
		result.setValue(issuer);
		return result;
	}

	@SuppressWarnings("unchecked")
	private static <T> T build(QName name) {
		return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
	}
}
