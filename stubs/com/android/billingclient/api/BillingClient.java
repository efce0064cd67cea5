// Stand-in for the Google Play Billing Library class of the same name (not served here).
// A store with no account behind it: nothing is owned and a purchase flow ends unpaid (USER_CANCELED).
// Only test code sets paidForTesting, which makes the next purchase flows end paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

	/** Set by test code only: purchase flows end paid while it is true. */
	public static volatile boolean paidForTesting = false;

	public interface BillingResponseCode {
		int SERVICE_DISCONNECTED = -1;
		int OK = 0;
		int USER_CANCELED = 1;
		int ITEM_ALREADY_OWNED = 7;
	}

	public interface SkuType {
		String INAPP = "inapp";
	}

	private final Handler main = new Handler(Looper.getMainLooper());
	private final PurchasesUpdatedListener purchasesListener;
	private boolean connected;
	private boolean ended;
	private int purchases;

	private BillingClient(PurchasesUpdatedListener purchasesListener) {
		this.purchasesListener = purchasesListener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;

		private Builder() {
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
			return new BillingClient(listener);
		}
	}

	/** Listeners run on the main thread, later, and never after endConnection(). */
	private void post(Runnable r) {
		main.post(() -> {
			if (!ended) r.run();
		});
	}

	private static BillingResult result(int code) {
		return new BillingResult(code);
	}

	public void startConnection(BillingClientStateListener listener) {
		post(() -> {
			connected = true;
			listener.onBillingSetupFinished(result(BillingResponseCode.OK));
		});
	}

	public void endConnection() {
		connected = false;
		ended = true;
	}

	/** Nothing is owned. */
	public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
		int code = connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
		post(() -> listener.onQueryPurchasesResponse(result(code), new ArrayList<>()));
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
		if (!connected) {
			post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null));
			return;
		}
		List<SkuDetails> details = new ArrayList<>();
		for (String sku : params.getSkusList()) details.add(new SkuDetails(sku));
		post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
	}

	/** Like the real client, the outcome, an error included, also goes to the PurchasesUpdatedListener. */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (!connected) {
			post(() -> purchasesListener.onPurchasesUpdated(result(BillingResponseCode.SERVICE_DISCONNECTED), null));
			return result(BillingResponseCode.SERVICE_DISCONNECTED);
		}
		if (paidForTesting) {
			Purchase purchase = new Purchase(params.getSkuDetails().getSku(), "test-token-" + (++purchases));
			post(() -> purchasesListener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase)));
		} else {
			post(() -> purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
		}
		return result(BillingResponseCode.OK);
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
		int code = connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
		post(() -> listener.onAcknowledgePurchaseResponse(result(code)));
	}
}
