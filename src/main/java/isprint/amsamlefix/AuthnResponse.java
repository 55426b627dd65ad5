/*
 * Holds the result of a parsed authentication response: the ids of the response, the assertion and
 * the request it answers, plus the issuer, the assertion time, the user identity, an optional
 * authentication context and a map of attributes. Instances are built only through the protected
 * constructors. After that, every field except the attribute map stays fixed. The map starts empty
 * and is filled through getAttributes or direct field access from inside the package.
 */
package isprint.amsamlefix;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AuthnResponse {
	private String userIdentity = null;
	private String responseId = null;
	private String assertionId = null;
	private String requestId = null;
	private String issuer = null;
	private long assertionTime;
	/**
	 * The reference is final but the map can change, and getAttributes returns this same map, so
	 * changes made through it show in toString and in later reads.
	 */
	final Map<String, String> attributes;
	private String authnContext;

	protected AuthnResponse(String responseId, String assertionId, String requestId, String issuer, long assertionTime, String userIdentity) {
		// Leaves authnContext null, and toString then prints it as null.
		this(responseId, assertionId, requestId, issuer, assertionTime, userIdentity, null);
	}

	protected AuthnResponse(String responseId, String assertionId, String requestId, String issuer, long assertionTime, String userIdentity, String authnContext) {
		this.responseId = responseId;
		this.assertionId = assertionId;
		this.requestId = requestId;
		this.issuer = issuer;
		this.assertionTime = assertionTime;
		this.userIdentity = userIdentity;
		this.attributes = new HashMap<String, String>();
		this.authnContext = authnContext;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("AuthnResponse: ").append("userIdentity=").append(userIdentity).append(", ");
		sb.append("issuer=").append(issuer).append(", ");
		// Date treats assertionTime as milliseconds since the epoch, so the printed time is only
		// correct when the value was stored in that unit.
		sb.append("asrtTime=").append(new Date(assertionTime)).append(", ");
		sb.append("asrtId=").append(assertionId).append(", ");
		sb.append("attributes=").append(attributes).append(", ");
		sb.append("authnContexts=").append(authnContext);
		return sb.toString();
	}

	public String getUserIdentity() {
		return userIdentity;
	}

	public String getResponseId() {
		return responseId;
	}

	public String getAssertionId() {
		return assertionId;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getIssuer() {
		return issuer;
	}

	public long getAssertionTime() {
		return assertionTime;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public String getAuthnContext() {
		return authnContext;
	}
}
