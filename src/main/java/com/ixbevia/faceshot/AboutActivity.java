/*
 * Shows the About screen and, while the app is locked, offers an in-app purchase. When
 * Constants.isBlocked() is false, the buy button is hidden and the unlocked message is shown.
 * Otherwise a BillingV3 is created: a completed purchase unlocks the app and opens a confirmation
 * dialog, and a purchase error locks it again. The toolbar's up arrow closes the screen with a
 * fade.
 */
package com.ixbevia.faceshot;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.billing.BillingV3;

import java.util.Objects;

public class AboutActivity extends androidx.appcompat.app.AppCompatActivity {


	public Context context;
	BillingV3 jbilling;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Refreshes Constants.APPPRO from the stored preference each time the screen is created.
		Constants.APPPRO = Constants.lockedAppPref(this);
		context = this;
		setContentView(R.layout.activity_about);

		final TextView textBuy = (TextView) findViewById(R.id.textBuy);
		final TextView textInfo = (TextView) findViewById(R.id.textVerInfo);

		// jbilling is set only in the blocked branch below, and only that branch leaves this
		// button visible; a click is the sole path to jbilling, so the two branches must stay in
		// step.
		textBuy.setOnClickListener(v -> {

			// When the check fails, the handler returns before billing starts.
			if (!Constants.isOnline(context, true)) {
				return;
			}
			jbilling.launchBilling();
		});

		if (!Constants.isBlocked()) {

			textBuy.setVisibility(View.GONE);
			textInfo.setText(getResources().getString(R.string.app_ver_message_unlock));

		} else {
			jbilling = new BillingV3(this);//activate billing only otherwise

			jbilling.setOnPurchaseCompeteListener(() -> {
				// The app is unlocked before the dialog opens, so the stored state already matches
				// the message the user sees.
				Constants.unlockApp(AboutActivity.this.getBaseContext());
				openDialogUnlock();
			});

			jbilling.setOnPurchaseErrorListener(() -> {
				Constants.lockApp(AboutActivity.this.getBaseContext());
			});
		}

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// requireNonNull throws if setSupportActionBar left no action bar; the next line relies on
		// this.
		Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			finish();
			// The first argument 0 means no enter animation; the closing screen uses fade_in.
			overridePendingTransition(0, R.anim.fade_in);
		}

		return super.onOptionsItemSelected(item);
	}

	public void openDialogUnlock() {
		String title = getResources().getString(R.string.unlock_caption);
		String message = getResources().getString(R.string.unlock_message);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(true);

		// The empty listener only closes the dialog, which AlertDialog does on any button press.
		dialog.setPositiveButton(R.string.derror_buttonok,
				(dialog13, which) -> {
				});

		AlertDialog dlg = dialog.create();
		// The window exists once create() has run; it is styled before show() so the dialog first
		// appears with this background and animation.
		Objects.requireNonNull(dlg.getWindow()).setBackgroundDrawableResource(R.color.colorPanel);
		dlg.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		dlg.show();
	}
}
