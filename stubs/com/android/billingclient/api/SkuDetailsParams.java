// Stand-in for the Google Play Billing Library class of the same name (not served here).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {

	private List<String> skusList;

	private SkuDetailsParams() {
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	List<String> getSkusList() {
		return skusList;
	}

	public static class Builder {
		private List<String> skusList;
		private String skuType;

		private Builder() {
		}

		public Builder setSkusList(List<String> skusList) {
			this.skusList = new ArrayList<>(skusList);
			return this;
		}

		public Builder setType(String type) {
			this.skuType = type;
			return this;
		}

		public SkuDetailsParams build() {
			if (skuType == null) throw new IllegalArgumentException("SKU type must be set");
			if (skusList == null) throw new IllegalArgumentException("SKU list must be set");
			SkuDetailsParams params = new SkuDetailsParams();
			// The type is checked but not kept in the params, unlike the library, whose
			// SkuDetailsParams returns it from getSkuType.
			params.skusList = skusList;
			return params;
		}
	}
}
