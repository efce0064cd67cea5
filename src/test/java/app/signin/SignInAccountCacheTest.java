/*
 * Checks that SignInAccountCache reads back the default account written by the sign-in library's
 * own Storage, and gives null both when no account is stored and when the stored account text
 * cannot be parsed as JSON.
 */
package app.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInAccountCacheTest {

	@Test
	public void storedAccountComesBackAndMalformedGivesNull() {
		Context app = RuntimeEnvironment.getApplication();
		SignInAccountCache cache = SignInAccountCache.getInstance(app);
		// Nothing has been stored yet in this fresh application.
		assertNull(cache.getDefaultAccount());

		// Stored by the sign-in library itself, in the file and under the keys the cache reads.
		GoogleSignInAccount account = GoogleSignInAccount.zaa("1234", null, "ann@example.com", "Ann",
				null, null, null, 4102444800L, "ann-id", java.util.Collections.emptySet());
		Storage.getInstance(app).saveDefaultGoogleSignInAccount(account, GoogleSignInOptions.DEFAULT_SIGN_IN);
		assertEquals("ann@example.com", cache.getDefaultAccount().getEmail());

		// The library's preferences file: the default key holds a value that names the entry
		// holding the account itself.
		SharedPreferences prefs = app.getSharedPreferences("com.google.android.gms.signin", 0);
		String key = prefs.getString("defaultGoogleSignInAccount", null);
		// Overwrites that entry with malformed JSON, which the cache must turn into null rather
		// than an exception.
		prefs.edit().putString("googleSignInAccount:" + key, "{not json").commit();
		assertNull(cache.getDefaultAccount());
	}
}
