/*
 * Robolectric test of BillingV3's callbacks. BillingClient.paidForTesting decides whether a
 * purchase succeeds, and the After method resets it so later tests start unpaid. Every BillingV3
 * built here counts into the shared counts array, so the checks compare totals across instances.
 */
package com.ixbevia.faceshot.billing;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BillingV3Test {

	private final int[] counts = new int[2]; // complete, error

	@After
	public void unpaid() {
		BillingClient.paidForTesting = false;
	}

	private BillingV3 billing(Activity activity) {
		BillingV3 billing = new BillingV3(activity);
		billing.setOnPurchaseCompeteListener(() -> counts[0]++);
		billing.setOnPurchaseErrorListener(() -> counts[1]++);
		return billing;
	}

	@Test
	public void oneCallbackPerCheckOrPurchaseAndNoneAfterDestroy() {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		BillingV3 billing = billing(controller.get());
		// Construction starts an ownership check whose result arrives on the main looper; with
		// nothing owned it reports one error.
		ShadowLooper.idleMainLooper();
		assertEquals(0, counts[0]);
		assertEquals(1, counts[1]); // nothing owned

		BillingClient.paidForTesting = true;
		billing.launchBilling();
		// Two launches in a row still yield a single completion.
		billing.launchBilling(); // ignored while the first purchase runs
		ShadowLooper.idleMainLooper();
		assertEquals(1, counts[0]);
		assertEquals(1, counts[1]);

		// With paid set, this instance's pending check would report a completion; destroying the
		// activity before the looper runs must deliver nothing, so both totals stay at 1.
		billing(controller.get());
		controller.destroy();
		ShadowLooper.idleMainLooper();
		assertEquals(1, counts[0]);
		assertEquals(1, counts[1]);
	}
}
