// Stand-in for the in-app billing helper's completed purchase (see IabHelper): the purchase
// data as JSON text and its signature, as the app sends them to its server.
package com.dalviza.avalable.billing.util;

public class Purchase {
	private final String originalJson;
	private final String signature;

	public Purchase(String originalJson, String signature) {
		this.originalJson = originalJson;
		this.signature = signature;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
