// Stand-in for the Google Play Billing Library class of the same name (not served here).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;

public class Purchase {

	public interface PurchaseState {
		int PURCHASED = 1;
	}

	private final String sku;
	private final String purchaseToken;

	Purchase(String sku, String purchaseToken) {
		this.sku = sku;
		this.purchaseToken = purchaseToken;
	}

	public ArrayList<String> getSkus() {
		return new ArrayList<>(Collections.singletonList(sku));
	}

	public int getPurchaseState() {
		return PurchaseState.PURCHASED;
	}

	/** A purchase is new when the stand-in hands it out, so it is not acknowledged yet. */
	public boolean isAcknowledged() {
		return false;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}
}
