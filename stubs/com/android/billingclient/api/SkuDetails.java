// Stand-in for the Google Play Billing Library class of the same name (not served here).
package com.android.billingclient.api;

public class SkuDetails {

	private final String sku;

	SkuDetails(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
