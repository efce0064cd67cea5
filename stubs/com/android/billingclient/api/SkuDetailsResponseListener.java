// Stand-in for the Google Play Billing Library class of the same name (not served here).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

	void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
