package com.ixbevia.faceshot.billing;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Collections;
import java.util.List;

/**
 * The in-app purchase that unlocks the app. Creating it checks whether the unlock product is
 * already owned; launchBilling() starts the purchase flow. Each check or purchase ends with exactly
 * one callback on the main thread: complete when the product is owned, error otherwise (not
 * owned, cancelled, offline, store unavailable). A result that comes before its listener is set is
 * kept until it is set. The store connection is closed after each result and when the activity is
 * destroyed; no callback comes after that.
 */
public class BillingV3 implements PurchasesUpdatedListener {

	public interface OnPurchaseCompleteListener {
		void onPurchaseComplete();
	}

	public interface OnPurchaseErrorListener {
		void onPurchaseError();
	}

	/** The in-app product that unlocks the app. */
	static final String PRODUCT_UNLOCK = "unlock_app";

	private static final int OK = BillingClient.BillingResponseCode.OK;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Activity activity;
	private BillingClient client;
	// A check or purchase is running; it ends in report().
	private boolean busy;
	// A result not delivered yet because its listener is not set.
	private Boolean pendingResult;
	private OnPurchaseCompleteListener completeListener;
	private OnPurchaseErrorListener errorListener;

	private final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
		@Override public void onActivityCreated(Activity a, Bundle b) {}
		@Override public void onActivityStarted(Activity a) {}
		@Override public void onActivityResumed(Activity a) {}
		@Override public void onActivityPaused(Activity a) {}
		@Override public void onActivityStopped(Activity a) {}
		@Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}

		@Override
		public void onActivityDestroyed(Activity a) {
			if (a == activity) release();
		}
	};

	public BillingV3(Activity activity) {
		this.activity = activity;
		activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
		start(this::checkOwned);
	}

	public void setOnPurchaseCompeteListener(OnPurchaseCompleteListener listener) {
		completeListener = listener;
		deliverPending();
	}

	public void setOnPurchaseErrorListener(OnPurchaseErrorListener listener) {
		errorListener = listener;
		deliverPending();
	}

	/** Starts the purchase flow. A tap while a check or purchase is still running is ignored. */
	public void launchBilling() {
		if (activity != null && !busy) start(this::queryProduct);
	}

	private void start(Runnable whenConnected) {
		busy = true;
		client = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
		final BillingClient connecting = client;
		client.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (connecting != client) return;
				if (billingResult.getResponseCode() == OK) whenConnected.run();
				else report(false);
			}

			@Override
			public void onBillingServiceDisconnected() {
				if (connecting == client) report(false);
			}
		});
	}

	private void checkOwned() {
		client.queryPurchasesAsync(BillingClient.SkuType.INAPP, this::onPurchasesUpdated);
	}

	private void queryProduct() {
		SkuDetailsParams params = SkuDetailsParams.newBuilder()
				.setSkusList(Collections.singletonList(PRODUCT_UNLOCK))
				.setType(BillingClient.SkuType.INAPP)
				.build();
		client.querySkuDetailsAsync(params, (billingResult, details) -> {
			if (!busy) return;
			if (billingResult.getResponseCode() != OK || details == null || details.isEmpty()) {
				report(false);
				return;
			}
			// The client hands the flow's outcome, errors included, to onPurchasesUpdated.
			client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build());
		});
	}

	/** The outcome of a purchase flow, and of the ownership check. */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		if (!busy) return;
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			checkOwned();
			return;
		}
		Purchase owned = null;
		if (billingResult.getResponseCode() == OK && purchases != null) {
			for (Purchase purchase : purchases) {
				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
						&& purchase.getSkus().contains(PRODUCT_UNLOCK)) owned = purchase;
			}
		}
		if (owned == null) {
			report(false);
		} else if (owned.isAcknowledged()) {
			report(true);
		} else {
			// The store refunds a purchase that is never acknowledged; it is owned either way.
			AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
					.setPurchaseToken(owned.getPurchaseToken()).build();
			client.acknowledgePurchase(params, ackResult -> report(true));
		}
	}

	private void report(boolean purchased) {
		if (!busy) return;
		busy = false;
		endConnection();
		handler.post(() -> {
			if (activity == null) return;
			pendingResult = purchased;
			deliverPending();
		});
	}

	private void deliverPending() {
		if (pendingResult == null) return;
		if (pendingResult && completeListener != null) {
			pendingResult = null;
			completeListener.onPurchaseComplete();
		} else if (!pendingResult && errorListener != null) {
			pendingResult = null;
			errorListener.onPurchaseError();
		}
	}

	private void endConnection() {
		if (client != null) client.endConnection();
		client = null;
	}

	private void release() {
		busy = false;
		pendingResult = null;
		endConnection();
		activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
		activity = null;
	}
}
