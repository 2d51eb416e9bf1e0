package com.raldedex.ag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldedex.ag.activities.LoginActivity;
import com.raldedex.ag.activities.MainActivity;
import com.raldedex.ag.activities.SplashActivity;
import com.raldedex.ag.fragments.GroupFragment;
import com.raldedex.ag.model.GroupMessage;
import com.raldedex.ag.model.ModelData;
import com.raldedex.ag.model.ModelLogic;
import com.raldedex.ag.receivers.NetworkStateReceiver;
import com.raldedex.ag.services.GcmIntentService;
import com.raldedex.ag.utils.ImageFetcher;

import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: they run under Robolectric against the local Parse Server (see README), each
 * signing up its own new user through the app's own launch and login screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	private static final String SMS_LOG = "stubs/server/sms.log";
	private static final Random RANDOM = new Random();

	/** What a user grants the installed app. */
	@Before
	public void grantPermissions() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS,
				Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE);
		// Parse made its offline queue (saveEventually) when the app started, before this grant, and
		// that queue never runs without ACCESS_NETWORK_STATE: it is made again on its next use.
		Field mutex = com.parse.Parse.class.getDeclaredField("MUTEX");
		mutex.setAccessible(true);
		synchronized (mutex.get(null)) {
			Field queue = com.parse.Parse.class.getDeclaredField("eventuallyQueue");
			queue.setAccessible(true);
			queue.set(null, null);
		}
	}

	/** The app keeps its model in static singletons and Parse keeps its own: each test starts afresh. */
	@After
	public void resetStatics() throws Exception {
		// Image downloads and server replies still under way land in this test, not in the next one.
		Field downloads = ImageFetcher.class.getDeclaredField("mExecutor");
		downloads.setAccessible(true);
		ThreadPoolExecutor executor = (ThreadPoolExecutor) downloads.get(((AgApplication) RuntimeEnvironment.getApplication()).getImageFetcher());
		long end = System.currentTimeMillis() + 10000, quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 500) {
			shadowOf(Looper.getMainLooper()).idle();
			if (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty())
				quietSince = System.currentTimeMillis();
			Thread.sleep(25);
		}
		for (String name : new String[] { "model.ModelData", "model.ModelLogic", "utils.PreferenceUtils",
				"utils.LoggingUtils", "AppConfiguration", "db.DBLogic", "db.DBHelper" }) {
			Class<?> cls = Class.forName("com.raldedex.ag." + name);
			for (Field field : cls.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == cls) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		// the offline command queue of the SDK cannot be taken down outside a device: it is dropped
		Field queue = com.parse.Parse.class.getDeclaredField("eventuallyQueue");
		queue.setAccessible(true);
		queue.set(null, null);
		Method destroy = com.parse.Parse.class.getDeclaredMethod("destroy");
		destroy.setAccessible(true);
		destroy.invoke(null);
	}

	/** Runs the main looper, letting background work and server replies land, until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting for " + what);
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static Object reachableServer;

	/** The server out of the SDK's reach (a port where nothing answers, the SDK retrying a millisecond apart), or back. */
	public static void serverReachable(boolean reachable) throws Exception {
		Field server = Class.forName("com.parse.ParseRESTCommand").getDeclaredField("server");
		server.setAccessible(true);
		if (!reachable)
			reachableServer = server.get(null);
		server.set(null, reachable ? reachableServer : new URL("http://127.0.0.1:9/parse/"));
		// the SDK's retries of a failed connection, from seconds apart to a millisecond apart
		Method retryDelay = Class.forName("com.parse.ParseRequest").getDeclaredMethod("setDefaultInitialRetryDelay", long.class);
		retryDelay.setAccessible(true);
		retryDelay.invoke(null, reachable ? 1000L : 1L);
	}

	/** Lets the app's delayed work (timers, debounces) run. */
	public static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public static String newPhoneNumber() {
		return "55" + (10000000 + RANDOM.nextInt(89999999));
	}

	/** The next activity the given one started, as the intent that starts it. */
	public static Intent nextStarted(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		if (intent == null)
			fail("No activity was started by " + activity.getClass().getSimpleName());
		return intent;
	}

	/** The last SMS that the server's SMS stand-in sent to the number. */
	public static String lastSmsTo(String number) throws Exception {
		String text = null;
		List<String> lines = Files.exists(Paths.get(SMS_LOG)) ? Files.readAllLines(Paths.get(SMS_LOG)) : List.of();
		for (String line : lines) {
			JSONObject sms = new JSONObject(line);
			if (sms.getString("to").endsWith(number))
				text = sms.getString("text");
		}
		return text;
	}

	/** In place of a session token: the call as the server's operator makes it, with the master key. */
	public static final String MASTER = "master";

	/**
	 * A call to the server's REST API as another device makes it (application id, client key, and the
	 * session token of a signed-in user or null); the reply's JSON.
	 */
	public static JSONObject rest(String method, String path, String sessionToken, JSONObject body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("X-Parse-Application-Id", "agAppId");
		connection.setRequestProperty("X-Parse-Client-Key", "agClientKey");
		if (MASTER.equals(sessionToken))
			connection.setRequestProperty("X-Parse-Master-Key", "agMasterKey");
		else if (sessionToken != null)
			connection.setRequestProperty("X-Parse-Session-Token", sessionToken);
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
	}

	/** A cloud function called by the user of the session token; its result. */
	public static Object cloud(String sessionToken, String function, JSONObject params) throws Exception {
		JSONObject reply = rest("POST", "functions/" + function, sessionToken, params);
		if (!reply.has("result") && reply.has("error"))
			fail(function + ": " + reply);
		return reply.opt("result");
	}

	/**
	 * Another user on another device, signed up under country code 1 with the code of the SMS as the
	 * app does it; their session token.
	 */
	public static String otherUser(String phoneNumber) throws Exception {
		cloud(null, "createNewUser", new JSONObject().put("phoneNumber", "1" + phoneNumber));
		String[] words = lastSmsTo(phoneNumber).split(" ");
		String last = words[words.length - 1];
		long code = Long.parseLong(last.substring(0, last.length() - 2)) / Long.parseLong(last.substring(last.length() - 2));
		JSONObject login = rest("POST", "login", null,
				new JSONObject().put("username", "1" + phoneNumber).put("password", String.valueOf(code)));
		return login.getString("sessionToken");
	}

	/** A pointer to the object, as the REST API takes it. */
	public static JSONObject pointer(String className, String id) throws Exception {
		return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", id);
	}

	/** The params CreateNewGroup sends for an open group of this name, with no description and no segments. */
	public static JSONObject groupParams(String name) throws Exception {
		return new JSONObject().put("groupName", name).put("groupDescription", "").put("segmentsIDs", new JSONArray())
				.put("groupType", 0);
	}

	/** A group made over createNewGroup by the user of the session token, with these params; its id. */
	public static String createGroup(String sessionToken, JSONObject params) throws Exception {
		return ((JSONObject) cloud(sessionToken, "createNewGroup", params)).getJSONObject("theGroup").getString("objectId");
	}

	/** A private group made over createNewPrivateGroup under the group, with the member of the UsersGroups row; its id. */
	public static String createPrivateGroup(String sessionToken, String groupId, String userGroupId, String name) throws Exception {
		return ((JSONObject) cloud(sessionToken, "createNewPrivateGroup", new JSONObject().put("theGroup", groupId)
				.put("theUsers", new JSONArray().put(userGroupId)).put("theName", name))).getJSONObject("theGroup").getString("objectId");
	}

	/** The user of the session token joins the group over joinGroup; their UsersGroups row id. */
	public static String join(String sessionToken, String groupId) throws Exception {
		JSONObject joined = (JSONObject) cloud(sessionToken, "joinGroup", new JSONObject().put("groupID", groupId));
		return joined.getJSONObject("theUserGroup").getString("objectId");
	}

	/** A message the phone of the session token's user sends to the group; the message as the server saved it. */
	public static JSONObject send(String sessionToken, String groupId, String text) throws Exception {
		JSONObject message = new JSONObject().put("messageText", text).put("groupId", groupId).put("tempId", 1)
				.put("imageURL", "-1").put("imageName", "").put("isCustom", false).put("commentsCounter", 0)
				.put("parentId", "").put("type", 0);
		return ((JSONArray) cloud(sessionToken, "sendNewMessages", new JSONObject().put("theMessages", new JSONArray().put(message))))
				.getJSONObject(0);
	}

	/** The user of the session token as the server holds it. */
	public static JSONObject serverUser(String sessionToken) {
		try {
			return rest("GET", "users/me", sessionToken, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The push channels of an installation, as the server holds them. */
	public static String channels(String installationId) throws Exception {
		return rest("GET", "classes/_Installation/" + installationId, MASTER, null).getJSONArray("channels").toString();
	}

	/** A UsersGroups row as the server holds it. */
	public static JSONObject userGroupRow(String id) {
		try {
			return rest("GET", "classes/UsersGroups/" + id, null, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The UsersGroups row of the session token's user in the group, as the server holds it. */
	public static JSONObject memberRow(String sessionToken, String groupId) throws Exception {
		String me = rest("GET", "users/me", sessionToken, null).getString("objectId");
		JSONArray rows = rest("GET", "classes/UsersGroups?where=" + new JSONObject().put("user", pointer("_User", me))
				.put("group", pointer("Groups", groupId)), sessionToken, null).getJSONArray("results");
		assertEquals(1, rows.length());
		return rows.getJSONObject(0);
	}

	/**
	 * A push as the Parse SDK delivers it on the channel to the app's receiver, and the service the
	 * receiver starts, run as Android would.
	 */
	public static void push(String channel, JSONObject custom) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent broadcast = new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("com.parse.Channel", channel)
				.putExtra("com.parse.Data", new JSONObject().put("custom", custom).toString());
		app.sendBroadcast(broadcast);
		advance(0);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
	}

	/** The main screen started again after the first one, once it has the user's group. */
	public static ActivityController<MainActivity> restart(ActivityController<MainActivity> first, String groupId) {
		first.pause().stop().destroy();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor("the user's groups", () -> ModelLogic.getInstance().getGroupObject(groupId) != null);
		return main;
	}

	/** The main screen started again (so it has the user's groups), showing the group as the dashboard opens it. */
	public static ActivityController<MainActivity> openGroup(ActivityController<MainActivity> first, String groupId, String name) {
		ActivityController<MainActivity> main = restart(first, groupId);
		main.get().goBackToGroup(groupId, name);
		waitFor("the group screen", () -> main.get().getFragmentManager().findFragmentById(R.id.frame_container) instanceof GroupFragment
				&& main.get().getFragmentManager().findFragmentById(R.id.frame_container).getView() != null);
		return main;
	}

	/** Opens a screen from the left drawer and waits until it shows the user's data from the server. */
	public static void openFromDrawer(MainActivity main, int position, Class<? extends Fragment> screen) {
		ParseUser before = ModelData.getInstance().getMe();
		ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.elv_main__leftDrawer);
		drawer.performItemClick(null, position, position);
		waitFor("the " + screen.getSimpleName(), () -> screen.isInstance(main.getFragmentManager().findFragmentById(R.id.frame_container))
				&& ModelData.getInstance().getMe() != before);
	}

	/** The position of the message with this text in a list of messages, or -1. */
	public static int position(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text.equals(((GroupMessage) list.getAdapter().getItem(i)).getMessageText()))
				return i;
		}
		return -1;
	}

	/** The connectivity broadcast as Android delivers it to the manifest's receiver: back online, or no network. */
	public static void connectivity(Context context, boolean online) {
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		if (online)
			intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		else
			intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		new NetworkStateReceiver().onReceive(context, intent);
	}

	/** The text of the app's own toast. */
	public static String toastText() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_text)).getText().toString();
	}

	public static void type(Activity activity, int editTextId, String text) {
		((EditText) activity.findViewById(editTextId)).setText(text);
	}

	public static void click(Activity activity, int viewId) {
		View view = activity.findViewById(viewId);
		view.performClick();
	}

	/**
	 * A new user as a person does it: the launcher, the login screen with a phone number under
	 * country code 1, the code from the SMS typed into the code box, and the main screen.
	 */
	public static ActivityController<MainActivity> signUp(String phoneNumber) throws Exception {
		ActivityController<LoginActivity> login = openLogin();
		return logIn(login, phoneNumber);
	}

	public static ActivityController<LoginActivity> openLogin() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		advance(1000);
		Intent toLogin = nextStarted(splash);
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup();
		waitFor("the temporary sign-in and the saved installation", () -> ParseUser.getCurrentUser() != null
				&& ParseInstallation.getCurrentInstallation().getObjectId() != null);
		return login;
	}

	public static ActivityController<MainActivity> logIn(ActivityController<LoginActivity> login, String phoneNumber)
			throws Exception {
		final LoginActivity activity = login.get();
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
			ShadowDialog.getLatestDialog().findViewById(R.id.btnDlgAlrtYes).performClick();
		type(activity, R.id.et_login_signup_prefix, "1");
		type(activity, R.id.et_login_signup_phone, phoneNumber);
		String before = lastSmsTo(phoneNumber);
		click(activity, R.id.b_login_signup_phone);
		waitFor("the SMS", () -> {
			try {
				String sms = lastSmsTo(phoneNumber);
				return sms != null && !sms.equals(before);
			} catch (Exception e) {
				return false;
			}
		});
		advance(5000);
		type(activity, R.id.et_login_signup_code, lastSmsTo(phoneNumber));
		click(activity, R.id.b_login_signup_code);
		waitFor("the main screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent toMain = nextStarted(activity);
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, toMain).setup();
		return main;
	}
}
