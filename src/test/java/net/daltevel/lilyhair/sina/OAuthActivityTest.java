/*
 * Checks OAuthActivity with the callback intent that main's share item produces. signInCallback
 * runs main with no stored sign-in, picks item 8, waits for the background token request and takes
 * the VIEW intent main started; each test launches OAuthActivity with that intent and waits again
 * for its background work. A valid callback must store the key and secret in the HFX preferences,
 * name the app in the hint and offer to follow, while a changed verifier must leave the
 * preferences, the hint and the dialogs untouched.
 */
package net.daltevel.lilyhair.sina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import net.daltevel.lilyhair.R;
import net.daltevel.lilyhair.MainTest;
import net.daltevel.lilyhair.main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OAuthActivityTest {

	/** The intent that the sign-in page sends back after main's share item opened it. */
	private Intent signInCallback() throws Exception {
		main app = Robolectric.buildActivity(main.class).setup().get();
		shadowOf(app).clickMenuItem(8);
		MainTest.finishBackgroundWork();
		return shadowOf(app).getNextStartedActivity();
	}

	private String hint(OAuthActivity activity) {
		return ((TextView) activity.findViewById(R.id.txtHint)).getText().toString();
	}

	@Test
	public void callbackSavesTheAccessTokenAndFollowsTheAuthor() throws Exception {
		OAuthActivity activity = Robolectric.buildActivity(OAuthActivity.class, signInCallback()).setup().get();
		// Exchanging the verifier for the access token runs as background work.
		MainTest.finishBackgroundWork();
		SharedPreferences settings = activity.getSharedPreferences("HFX", 0);
		assertFalse(settings.getString("sinakey", "").isEmpty());
		assertFalse(settings.getString("sinasecret", "").isEmpty());
		assertTrue(hint(activity).contains(activity.getString(R.string.app_name)));

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Accepting the offer to follow runs in the background and ends with a thank-you toast.
		MainTest.finishBackgroundWork();
		assertEquals("谢谢！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void callbackWithAWrongVerifierSavesAndShowsNothing() throws Exception {
		Intent callback = signInCallback();
		// Drops the callback's whole query and puts in a verifier other than the one issued.
		callback.setData(callback.getData().buildUpon().clearQuery().appendQueryParameter("oauth_verifier", "forged")
				.build());
		OAuthActivity activity = Robolectric.buildActivity(OAuthActivity.class, callback).setup().get();
		MainTest.finishBackgroundWork();
		assertFalse(activity.getSharedPreferences("HFX", 0).contains("sinakey"));
		assertEquals("", hint(activity));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
