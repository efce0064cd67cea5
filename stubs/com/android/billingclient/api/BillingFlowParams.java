// Stand-in for the Google Play Billing Library class of the same name (not served here).
package com.android.billingclient.api;

public class BillingFlowParams {

	private SkuDetails skuDetails;

	private BillingFlowParams() {
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	SkuDetails getSkuDetails() {
		return skuDetails;
	}

	public static class Builder {
		private SkuDetails skuDetails;

		private Builder() {
		}

		public Builder setSkuDetails(SkuDetails skuDetails) {
			this.skuDetails = skuDetails;
			return this;
		}

		public BillingFlowParams build() {
			if (skuDetails == null) throw new IllegalArgumentException("SkuDetails must be set");
			BillingFlowParams params = new BillingFlowParams();
			params.skuDetails = skuDetails;
			return params;
		}
	}
}
