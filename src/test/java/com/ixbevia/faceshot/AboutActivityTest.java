/*
 * Drives AboutActivity's buy option through the test BillingClient, whose static paidForTesting
 * flag decides whether a purchase comes back paid. Each test opens the screen, lets the main
 * looper deliver billing results, taps buy if it is shown, and then checks the lock state, any
 * dialog and the buy option's visibility.
 */
package com.ixbevia.faceshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.ixbevia.faceshot.ModifyData.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@After
	public void unpaid() {
		// The flag is static, so it is reset here to keep one test's paid state out of the next.
		BillingClient.paidForTesting = false;
	}

	private View openAndTapBuy() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class)).setup().get();
		// Billing results are posted to the main looper; idling delivers the ownership check
		// before buy's visibility is read.
		ShadowLooper.idleMainLooper();
		View buy = about.findViewById(R.id.textBuy);
		// Only taps when buy is offered; on an unlocked install the hidden view is returned
		// untouched.
		if (buy.getVisibility() == View.VISIBLE) {
			buy.performClick();
			ShadowLooper.idleMainLooper();
		}
		return buy;
	}

	@Test
	public void freshInstallOffersBuyAndAnUnpaidFlowKeepsItLocked() {
		View buy = openAndTapBuy();
		assertEquals(View.VISIBLE, buy.getVisibility());
		assertTrue(Constants.isBlocked());
		// An unpaid flow must not show the unlock dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void paidPurchaseUnlocksShowsTheDialogAndHidesBuy() {
		BillingClient.paidForTesting = true;
		openAndTapBuy();
		assertFalse(Constants.isBlocked());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The dialog's title identifies it as the unlock dialog.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unlock_caption), shadowOf(dialog).getTitle());

		// A new About reads the stored state: no buy option.
		assertEquals(View.GONE, openAndTapBuy().getVisibility());
	}
}
