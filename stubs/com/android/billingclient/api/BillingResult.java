// Stand-in for the Google Play Billing Library class of the same name (not served here).
package com.android.billingclient.api;

public final class BillingResult {

	private final int responseCode;

	BillingResult(int responseCode) {
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
