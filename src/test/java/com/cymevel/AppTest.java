/*
 * Drives the app under Robolectric through its "screenoff" preferences file and shadowed system
 * services. Each test seeds preferences or shadows, starts MainActivity, ScreenOffActivity or
 * BubbleService, then checks stored keys, started intents, notifications, the keyguard lock and
 * added windows. Helpers grant device admin, name where an intent points, run the colour picker,
 * feed touch and accelerometer events, and start the service with a known bubble place and size.
 */
package com.cymevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.admin.DevicePolicyManager;
import android.content.*;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import com.cymevel.activity.*;
import com.cymevel.common.AdminReceiver;
import com.cymevel.service.BubbleService;
import com.d.screenoff.R;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences prefs = app.getSharedPreferences("screenoff", 0);
	private NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
	private SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	private Sensor accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build();

	/**
	 * Marks AdminReceiver active in the policy shadow, which is what CommonFunctions.isActiveAdmin
	 * checks.
	 */
	private void activateAdmin() {
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.setActiveAdmin(new ComponentName(app, AdminReceiver.class));
	}

	/**
	 * Gives the target class of an explicit intent, the action of an implicit one, or null when
	 * nothing was started, so one assertEquals covers all three cases.
	 */
	private String next(Intent intent) {
		return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
	}

	@Test
	public void settingsRestoreStatesStartServiceAndAskForAdmin() {
		// A seeded true must show as checked on launch, while unseeded keys stay unchecked.
		prefs.edit().putBoolean("KEY_SHAKE_OFF", true).commit();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertTrue(((CheckBox) activity.findViewById(R.id.shake_off_chk)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(R.id.show_icon_chk)).isChecked());
		// The service counts as not running, so launch starts it, and with no active admin launch
		// also asks for one.
		assertEquals(BubbleService.class.getName(), next(shadowOf(app).getNextStartedService()));
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, next(shadowOf(activity).getNextStartedActivity()));
	}

	@Test
	public void withAdminAndRunningServiceAsksNothingAndLeavingBroadcastsAndRestarts() {
		activateAdmin();
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, BubbleService.class);
		// Listing BubbleService as running makes launch skip starting it; admin is already active,
		// so nothing else starts either.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(controller.get()).getNextStartedActivity());

		controller.get().findViewById(R.id.shake_off_chk).performClick();
		// Leaving the screen broadcasts the switches as ACTION_CHANGE extras, then stops and
		// restarts the service; only the clicked shake box reads true.
		controller.pause().stop();
		Intent change = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("ACTION_CHANGE", change.getAction());
		assertTrue(change.getBooleanExtra("KEY_SHAKE_OFF", false));
		assertFalse(change.getBooleanExtra("KEY_DOWN_SCREEN_OFF", true) || change.getBooleanExtra("KEY_DELAY_LOCKING", true));
		assertNotNull(shadowOf(app).getNextStoppedService());
		assertEquals(BubbleService.class.getName(), next(shadowOf(app).getNextStartedService()));
	}

	@Test
	public void eachCheckboxSavesItsKey() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// ids and keys pair by index; each click turns an unchecked box on, so every key must read
		// true.
		int[] ids = { R.id.down_screen_off_chk, R.id.shake_off_chk, R.id.show_icon_chk, R.id.chkEnableNofification, R.id.chkDelayLocking };
		String[] keys = { "KEY_DOWN_SCREEN_OFF", "KEY_SHAKE_OFF", "KEY_SHOW_ICON", "KEY_NOTIFICATION", "KEY_DELAY_LOCKING" };
		for (int i = 0; i < ids.length; i++) {
			activity.findViewById(ids[i]).performClick();
			assertTrue(keys[i], prefs.getBoolean(keys[i], false));
		}
	}

	@Test
	public void notificationCheckboxPostsAndCancelsTheShortcut() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.chkEnableNofification).performClick();
		Notification notification = shadowOf(notifications).getNotification(0);
		// The shortcut notification has id 0, is ongoing and opens ScreenOffActivity; with no
		// colours saved, its title is blue and its description green.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(ScreenOffActivity.class.getName(), next(shadowOf(notification.contentIntent).getSavedIntent()));
		assertTextColors(Color.BLUE, Color.GREEN);
		activity.findViewById(R.id.chkEnableNofification).performClick();
		assertNull(shadowOf(notifications).getNotification(0));
	}

	@Test
	public void swatchPicksItsColourForSwatchPrefsAndNotification() {
		// Red as the saved title colour must be where the picker starts; filling bar 2, green,
		// turns (255, 0, 0) into yellow.
		prefs.edit().putInt("KEY_TITLE_COLOR", Color.RED).commit();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		pick(activity, R.id.imgTitleColor, Color.RED, 2);
		assertEquals(Color.YELLOW, prefs.getInt("KEY_TITLE_COLOR", 0));
		assertEquals(Color.YELLOW, ((ColorDrawable) activity.findViewById(R.id.imgTitleColor).getBackground()).getColor());
		assertNull(shadowOf(notifications).getNotification(0));
		activity.findViewById(R.id.chkEnableNofification).performClick();
		// Green (0, 255, 0) plus bar 3, blue, at full gives cyan, and the posted notification must
		// then show both saved colours.
		pick(activity, R.id.imgDescriptionColor, Color.GREEN, 3);
		assertEquals(Color.CYAN, prefs.getInt("KEY_DESCRIPTION_COLOR", 0));
		assertTextColors(Color.YELLOW, Color.CYAN);
	}

	/** Opens the swatch's picker, checks that it starts at colour from, turns bar i full and confirms. */
	private void pick(Activity activity, int swatch, int from, int i) {
		activity.findViewById(swatch).performClick();
		// The dialog's content frame holds the picker layout, whose children are the preview at 0,
		// the red, green and blue bars at 1 to 3, and OK at 4.
		ViewGroup bars = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		SeekBar r = (SeekBar) bars.getChildAt(1), g = (SeekBar) bars.getChildAt(2), b = (SeekBar) bars.getChildAt(3);
		assertEquals(from, Color.rgb(r.getProgress(), g.getProgress(), b.getProgress()));
		((SeekBar) bars.getChildAt(i)).setProgress(255);
		bars.getChildAt(4).performClick();
	}

	private void assertTextColors(int title, int description) {
		View view = shadowOf(notifications).getNotification(0).contentView.apply(app, null);
		assertEquals(title, ((TextView) view.findViewById(R.id.tvTitle)).getCurrentTextColor());
		assertEquals(description, ((TextView) view.findViewById(R.id.tvDescription)).getCurrentTextColor());
	}

	@Test
	public void rateOpensTheMarketOrSaysItCouldNot() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Drops the admin request made at launch, so the next started activity is the market one.
		shadowOf(activity).getNextStartedActivity();
		activity.findViewById(R.id.btnRate).performClick();
		assertEquals("market://details?id=com.d.screenoff", shadowOf(activity).getNextStartedActivity().getDataString());
		// Robolectric now fails startActivity for intents that no activity handles, so the market
		// intent fails and the toast must appear.
		shadowOf(app).checkActivities(true);
		activity.findViewById(R.id.btnRate).performClick();
		assertEquals(app.getString(R.string.couldnt_launch_market), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void screenOffWithoutAdminAsksForItAndFinishes() {
		ScreenOffActivity activity = Robolectric.buildActivity(ScreenOffActivity.class).create().get();
		assertTrue(activity.isFinishing());
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, next(shadowOf(activity).getNextStartedActivity()));
		assertFalse(keyguard.isKeyguardLocked() || prefs.contains("KEY_COUNT_SCREEN_ON"));
	}

	@Test
	public void screenOffWithAdminLocksAndCounts() {
		activateAdmin();
		assertTrue(Robolectric.buildActivity(ScreenOffActivity.class).setup().get().isFinishing());
		assertTrue(keyguard.isKeyguardLocked());
		assertEquals(1, prefs.getInt("KEY_COUNT_SCREEN_ON", 0));
	}

	@Test
	public void delayLockingTurnsTheScreenOffAfter300ms() {
		activateAdmin();
		prefs.edit().putBoolean("KEY_DELAY_LOCKING", true).commit();
		Robolectric.buildActivity(ScreenOffActivity.class).create();
		// Locking happens at once on create; after a manual unlock, the second lock must land
		// exactly 300 ms later, not at 299.
		assertTrue(keyguard.isKeyguardLocked());
		shadowOf(keyguard).setKeyguardLocked(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
		assertFalse(keyguard.isKeyguardLocked());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertTrue(keyguard.isKeyguardLocked());
	}

	@Test
	public void tenthUseShowsTheInterstitialOnlyOnline() {
		activateAdmin();
		// Online, the count set to 9 ends at 0 after the tenth use; with no active, Wi-Fi or
		// mobile network, it stays at 10.
		assertEquals(0, useTenthTime());
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		network.setActiveNetworkInfo(null);
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertEquals(10, useTenthTime());
	}

	private int useTenthTime() {
		prefs.edit().putInt("KEY_COUNT_SCREEN_ON", 9).commit();
		// Runs the lifecycle through destroy and returns the stored count, or -1 if the key is
		// absent.
		Robolectric.buildActivity(ScreenOffActivity.class).setup().pause().stop().destroy();
		return prefs.getInt("KEY_COUNT_SCREEN_ON", -1);
	}

	private ServiceController<BubbleService> startBubbleService(String key) {
		// The bubble reads its place and width through MainActivity's static getters and saves
		// drags through MainActivity.editor, so both are pointed at this file; the accelerometer
		// is added so the service finds a default one.
		prefs.edit().putBoolean(key, true).putInt("X", 10).putInt("Y", 20).putInt("width", 60).commit();
		MainActivity.pref = prefs;
		MainActivity.editor = prefs.edit();
		shadowOf(sensors).addSensor(accelerometer);
		return Robolectric.buildService(BubbleService.class).create();
	}

	private ShadowWindowManagerImpl windows() {
		return Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
	}

	private void touch(View view, int action, float x) {
		// Uses x for both coordinates, so each move shifts the bubble equally on both axes.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, x, 0));
	}

	private void accelerate(float x, float z, long nanos) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { x, 0, z }).setTimestamp(nanos).build());
	}

	@Test
	public void bubbleShowsAtSavedPlaceDragsAndTapTurnsScreenOff() {
		startBubbleService("KEY_SHAKE_OFF");
		assertTrue(windows().getViews().isEmpty());
		ServiceController<BubbleService> controller = startBubbleService("KEY_SHOW_ICON");
		View bubble = windows().getViews().get(0);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
		assertArrayEquals(new int[] { 10, 20, 60, 60 }, new int[] { params.x, params.y, params.width, params.height });
		touch(bubble, MotionEvent.ACTION_DOWN, 100);
		// Moving 50 on both axes passes the touch slop, so the bubble goes from (10, 20) to (60,
		// 70) and no tap fires.
		touch(bubble, MotionEvent.ACTION_MOVE, 150);
		touch(bubble, MotionEvent.ACTION_UP, 150);
		assertEquals(60, prefs.getInt("X", 0));
		assertEquals(70, prefs.getInt("Y", 0));
		assertNull(shadowOf(app).getNextStartedActivity());
		touch(bubble, MotionEvent.ACTION_DOWN, 150);
		// There is no ACTION_MOVE, so this is a tap even though the finger lifts 1 away.
		touch(bubble, MotionEvent.ACTION_UP, 151);
		assertEquals(ScreenOffActivity.class.getName(), next(shadowOf(app).getNextStartedActivity()));
		controller.destroy();
		assertTrue(windows().getViews().isEmpty());
	}

	@Test
	public void shakeTurnsScreenOffOnlyWhileSwitchedOnOncePerSecond() {
		startBubbleService("KEY_SHOW_ICON");
		// 30 on x is a shake, but with shake off the sensor is not registered.
		accelerate(30, 0, 0);
		assertNull(shadowOf(app).getNextStartedActivity());
		app.sendBroadcast(new Intent("ACTION_CHANGE").putExtra("KEY_SHAKE_OFF", true));
		shadowOf(Looper.getMainLooper()).idle();
		accelerate(30, 0, 1);
		// Timestamp 999999999 is under 1 + 1000000000, so the second shake falls inside the
		// one-second gap and only one start is seen.
		accelerate(30, 0, 999999999);
		assertEquals(ScreenOffActivity.class.getName(), next(shadowOf(app).getNextStartedActivity()));
		assertNull(shadowOf(app).getNextStartedActivity());
		// Without extras both switches read false, so the sensor is unregistered and a shake at 3
		// s does nothing.
		app.sendBroadcast(new Intent("ACTION_CHANGE"));
		shadowOf(Looper.getMainLooper()).idle();
		accelerate(30, 0, 3000000000L);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void layingFaceDownTurnsScreenOffOnce() {
		startBubbleService("KEY_DOWN_SCREEN_OFF");
		// z 9.8 is face up; -9.8 turns the phone face down and fires, while -9.7 is still face
		// down and does not fire again.
		accelerate(0, 9.8f, 0);
		assertNull(shadowOf(app).getNextStartedActivity());
		accelerate(0, -9.8f, 1);
		accelerate(0, -9.7f, 2);
		assertEquals(ScreenOffActivity.class.getName(), next(shadowOf(app).getNextStartedActivity()));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
