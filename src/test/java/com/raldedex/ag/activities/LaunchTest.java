package com.raldedex.ag.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;

import com.parse.ParseUser;
import com.raldedex.ag.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * J1: the app started as Android starts it, from the launcher activity its manifest names. This is
 * the README's "Run the app" command.
 */
public class LaunchTest extends AppTestCase {

	/** The launcher activity, resolved from the manifest and created as the launcher does. */
	private static Activity launch() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(intent, 0);
		assertEquals(1, launchers.size());
		intent.setClassName(pkg, launchers.get(0).activityInfo.name);
		Class<? extends Activity> cls = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	@Test
	public void newUserGoesToLoginAndRegisteredUserToMain() throws Exception {
		Activity splash = launch();
		assertEquals(SplashActivity.class, splash.getClass());
		// the splash layout shows while Play services are checked and the timer runs
		assertEquals(1, ((ViewGroup) splash.findViewById(android.R.id.content)).getChildCount());
		assertEquals(null, shadowOf(splash).peekNextStartedActivity());
		advance(1000);
		Intent toLogin = nextStarted(splash);
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		String phone = newPhoneNumber();
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup();
		waitFor("the temporary sign-in", () -> ParseUser.getCurrentUser() != null);
		ActivityController<MainActivity> first = logIn(login, phone);
		assertEquals("1" + phone, ParseUser.getCurrentUser().getUsername());
		first.pause().stop().destroy();

		// the next start of a registered user: straight to the main screen, no splash layout
		Activity again = launch();
		Intent toMain = nextStarted(again);
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
		assertTrue(again.isFinishing());
		assertEquals(0, ((ViewGroup) again.findViewById(android.R.id.content)).getChildCount());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
		assertEquals("Public Groups", main.getActionBar().getTitle().toString());
	}
}
