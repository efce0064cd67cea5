/*
 * Reads the default signed-in account from a private SharedPreferences file through a process-wide
 * singleton. getDefaultAccount first reads the "defaultGoogleSignInAccount" entry, whose value
 * names a configuration. It then reads "googleSignInAccount:<that value>" and parses the stored
 * JSON into a GoogleSignInAccount. The static lock sLk guards creation of the singleton, and the
 * instance lock mLk guards each preferences read.
 */
package app.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

public class SignInAccountCache {

	private static final Lock sLk = new ReentrantLock();

	@GuardedBy("sLk")
	private static SignInAccountCache sInstance;

	private final Lock mLk = new ReentrantLock();

	@GuardedBy("mLk")
	private final SharedPreferences mPrefs;

	private SignInAccountCache(Context context) {
		// Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
		mPrefs = context.getSharedPreferences("com.google.android.gms.signin", 0 /* mode */);
	}

	/**
	 * The first caller's application context is kept, not the caller's own Context, because the
	 * singleton outlives it; contexts passed in later calls are ignored.
	 */
	public static SignInAccountCache getInstance(Context context) {
		Preconditions.checkNotNull(context);
		sLk.lock();
		try {
			if (sInstance == null) {
				sInstance = new SignInAccountCache(context.getApplicationContext());
			}
			return sInstance;
		} finally {
			sLk.unlock();
		}
	}

	private static String buildKey(String prefix, String suffix) {
		// String.valueOf turns a null part into "null". Example: buildKey("googleSignInAccount",
		// "abc") sizes the builder to 19+1+3 and returns "googleSignInAccount:abc".
		int nextStartIndex = String.valueOf(prefix).length();
		StringBuilder sb = new StringBuilder(nextStartIndex
				+ 1 /* separator */ + String.valueOf(suffix).length());
		sb.append(prefix).append(":").append(suffix);
		return sb.toString();
	}

	@Nullable
	private final GoogleSignInAccount parseAccount(String configurationString) {
		// A null or empty configuration name means no default is stored, so no second lookup is
		// made.
		if (TextUtils.isEmpty(configurationString)) {
			return null;
		}

		String jsonString = getStoredString(buildKey("googleSignInAccount", configurationString));
		if (jsonString != null) {
			try {
				// Malformed stored JSON falls through to the null return, the same result as a
				// missing entry.
				return GoogleSignInAccount.zab(jsonString);
			} catch (JSONException jsonException) {
			}
		}
		return null;
	}

	@Nullable
	private final String getStoredString(String key) {
		mLk.lock();
		try {
			// Yields null when the key is absent.
			return mPrefs.getString(key, null);
		} finally {
			mLk.unlock();
		}
	}

	@Nullable
	public GoogleSignInAccount getDefaultAccount() {
		String defaultConfigKey = getStoredString("defaultGoogleSignInAccount");
		return parseAccount(defaultConfigKey);
	}
}
