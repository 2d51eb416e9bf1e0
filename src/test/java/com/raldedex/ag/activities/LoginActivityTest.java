/*
 * Takes a new user through sign-up on the login screen and follows the state the screen moves
 * through. On opening, an anonymous user is created and the privacy dialog appears. The country
 * picker and the dial prefix keep each other in step. The phone number is checked and then sent.
 * After a delay the code box appears, and wrong codes and finally the code read back with
 * lastSmsTo are entered. After that, the test checks the fields on the server and that the same
 * number signs in again to the same user.
 */
package com.raldedex.ag.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.raldedex.ag.AppTestCase;
import com.raldedex.ag.R;
import com.raldedex.ag.components.DlgPrivacyPolicy;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J2: phone sign-up and login through the login screen, with the code from the SMS stand-in's log. */
public class LoginActivityTest extends AppTestCase {

	@Test
	public void newUserSignsUpWithTheSmsCodeAndSignsInAgain() throws Exception {
		// A SIM country of "gb" is what makes the country picker start on the United Kingdom.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("gb");
		LoginActivity login = openLogin().get();
		// Merely opening the login screen signs in an anonymous user.
		assertTrue(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));

		// the privacy policy, first run only
		Dialog privacy = ShadowDialog.getLatestDialog();
		assertTrue(privacy instanceof DlgPrivacyPolicy && privacy.isShowing());
		privacy.findViewById(R.id.btnDlgAlrtYes).performClick();
		assertFalse(privacy.isShowing());

		// the country of the SIM first; then the country list and the dial prefix follow each other
		Spinner country = (Spinner) login.findViewById(R.id.s_login_signup_country);
		assertEquals("United Kingdom (+44)", country.getSelectedItem().toString());
		assertEquals("44", ((TextView) login.findViewById(R.id.et_login_signup_prefix)).getText().toString());
		// Typing a prefix moves the spinner to the matching country: 33 selects France and 1
		// selects the United States.
		type(login, R.id.et_login_signup_prefix, "33");
		assertEquals("France (+33)", country.getSelectedItem().toString());
		type(login, R.id.et_login_signup_prefix, "1");
		assertEquals("United States (+1)", country.getSelectedItem().toString());

		// With no number typed, the phone button only shows a toast.
		click(login, R.id.b_login_signup_phone);
		assertEquals(login.getString(R.string.login__toast__choose_phone_num), ShadowToast.getTextOfLatestToast());

		String phone = newPhoneNumber();
		type(login, R.id.et_login_signup_phone, phone);
		click(login, R.id.b_login_signup_phone);
		TextView title = (TextView) login.findViewById(R.id.tv_login_signup_phone_title);
		waitFor("the SMS and the waiting title", () -> {
			// lastSmsTo can throw, so any exception counts as "not yet" and the polling goes on.
			try {
				return lastSmsTo(phone) != null
						&& title.getText().toString().equals(login.getString(R.string.login__sign_up_title_waiting));
			} catch (Exception e) {
				return false;
			}
		});
		assertFalse(login.findViewById(R.id.et_login_signup_phone).isEnabled());
		View codeBox = login.findViewById(R.id.rl_codeValidation);
		assertEquals(View.GONE, codeBox.getVisibility());
		// The code box appears only after 5000 ms of scheduler time have passed.
		advance(5000);
		assertEquals(View.VISIBLE, codeBox.getVisibility());

		// a typed code too short to be one: the wrong code message
		type(login, R.id.et_login_signup_code, "7");
		click(login, R.id.b_login_signup_code);
		Dialog notACode = ShadowDialog.getLatestDialog();
		assertEquals(login.getString(R.string.login__error_verification_code),
				((TextView) notACode.findViewById(R.id.txtDlgMsgMessage)).getText().toString());

		// a wrong code (the codes have four digits)
		type(login, R.id.et_login_signup_code, "99999911");
		click(login, R.id.b_login_signup_code);
		// Waits until a dialog other than the first one shows, because the message text alone
		// can't tell them apart.
		waitFor("the wrong code message", () -> ShadowDialog.getLatestDialog() != notACode);
		assertEquals(login.getString(R.string.login__error_verification_code), ((TextView) ShadowDialog
				.getLatestDialog().findViewById(R.id.txtDlgMsgMessage)).getText().toString());
		// A wrong code must not start the main screen.
		assertEquals(null, shadowOf(login).peekNextStartedActivity());

		// the right code: the main screen, signed in as the phone number
		type(login, R.id.et_login_signup_code, lastSmsTo(phone));
		click(login, R.id.b_login_signup_code);
		waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		ParseUser me = ParseUser.getCurrentUser();
		// The user name is the dial prefix followed by the number, "1" + phone, because prefix 1
		// was typed above.
		assertEquals("1" + phone, me.getUsername());
		assertFalse(ParseAnonymousUtils.isLinked(me));
		// The user's fields are saved after the main screen starts, so the test polls until the
		// installation field is there.
		waitFor("the user's fields on the server", () -> {
			try {
				return ParseUser.getQuery().get(me.getObjectId()).has("installation");
			} catch (Exception e) {
				return false;
			}
		});
		ParseUser saved = ParseUser.getQuery().get(me.getObjectId());
		assertEquals(35, saved.getInt("androidSDK"));
		// getFirst throws if no row matches, so this fails unless the new user belongs to that
		// group.
		assertNotNull(ParseQuery.getQuery("UsersGroups").whereEqualTo("user", me)
				.whereEqualTo("group", ParseObject.createWithoutData("Groups", "tyhlO1qDSS")).getFirst());

		// the same number on a fresh install signs in to the same user
		ParseUser.logOut();
		// Clearing the app's preferences along with logging out makes the next sign-up act as if
		// on a fresh install.
		RuntimeEnvironment.getApplication().getSharedPreferences("agPrefs", Context.MODE_PRIVATE).edit().clear()
				.commit();
		signUp(phone);
		assertEquals(me.getObjectId(), ParseUser.getCurrentUser().getObjectId());
	}
}
