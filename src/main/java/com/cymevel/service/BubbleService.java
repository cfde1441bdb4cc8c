/*
 * Watches the accelerometer and an optional floating bubble, and starts ScreenOffActivity in a new
 * task when a trigger fires. onCreate loads the shake and face-down switches, registers the sensor
 * only if one of them is on and listens for "ACTION_CHANGE" broadcasts that replace both switches.
 * The bubble appears only if KEY_SHOW_ICON was set at creation, and onDestroy undoes the window,
 * sensor and receiver registrations.
 */
package com.cymevel.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import com.d.screenoff.R;
import com.cymevel.activity.MainActivity;
import com.cymevel.activity.ScreenOffActivity;
import com.cymevel.common.SharedPreferencesUtility;

/**
 * Turns the screen off through ScreenOffActivity on a tap of the floating bubble, a shake of the
 * phone or laying it face down, as the settings allow.
 */
public class BubbleService extends Service implements SensorEventListener {
	/**
	 * A shake counts when the acceleration magnitude tops 2.5 g, about 24.5 m/s²; gravity alone,
	 * about 9.8, never does.
	 */
	private static final float SHAKE_ACCELERATION = 2.5f * SensorManager.GRAVITY_EARTH;
	private static final long SHAKE_GAP_NANOS = 1000000000L;

	private SensorManager sensorManager;
	private WindowManager windowManager;
	private ImageView bubble;
	private boolean hasCheckShakeOff;
	private boolean hasCheckDownOff;
	private boolean isFaceDown;
	/**
	 * Earliest event timestamp at which a shake may fire again; it is 0 at start, so the first
	 * strong reading passes.
	 */
	private long nextShakeTime;

	private BroadcastReceiver changeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing extras read as false, so a broadcast without them turns both triggers off.
			hasCheckDownOff = intent.getBooleanExtra("KEY_DOWN_SCREEN_OFF", false);
			hasCheckShakeOff = intent.getBooleanExtra("KEY_SHAKE_OFF", false);
			listenSensor();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		hasCheckDownOff = SharedPreferencesUtility.getBooleanPreferences("KEY_DOWN_SCREEN_OFF", false, this);
		hasCheckShakeOff = SharedPreferencesUtility.getBooleanPreferences("KEY_SHAKE_OFF", false, this);
		listenSensor();
		registerReceiver(changeReceiver, new IntentFilter("ACTION_CHANGE"));
		if (SharedPreferencesUtility.getBooleanPreferences("KEY_SHOW_ICON", false, this)) {
			showBubble();
		}
	}

	/**
	 * Unregistering first keeps repeated calls from stacking registrations, and with both options
	 * off the service gets no sensor events at all.
	 */
	private void listenSensor() {
		sensorManager.unregisterListener(this);
		if (hasCheckShakeOff || hasCheckDownOff) {
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	private void showBubble() {
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		// The bubble is square, with its side taken from MainActivity.getWidth; TYPE_PHONE with
		// FLAG_NOT_FOCUSABLE draws it over other apps without taking key input.
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(MainActivity.getWidth(),
				MainActivity.getWidth(), WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = MainActivity.getX();
		params.y = MainActivity.getY();
		final int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
		bubble = new ImageView(this);
		bubble.setImageResource(R.drawable.bubble);
		bubble.setOnTouchListener(new View.OnTouchListener() {
			private int startX, startY;
			private float touchX, touchY;
			private boolean isDragging;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startX = params.x;
					startY = params.y;
					touchX = event.getRawX();
					touchY = event.getRawY();
					isDragging = false;
					break;
				case MotionEvent.ACTION_MOVE:
					int dx = (int) (event.getRawX() - touchX), dy = (int) (event.getRawY() - touchY);
					// Once movement on either axis passes the slop, the gesture stays a drag until
					// the next ACTION_DOWN, even if the finger comes back; e.g. with start x 10, a
					// finger moving from 100 to 150 puts the bubble at 60.
					isDragging |= Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop;
					if (isDragging) {
						params.x = startX + dx;
						params.y = startY + dy;
						windowManager.updateViewLayout(bubble, params);
					}
					break;
				case MotionEvent.ACTION_UP:
					if (isDragging) {
						// A drag saves the new place under X and Y through MainActivity.editor; a
						// press that never passed the slop counts as a tap.
						MainActivity.editor.putInt("X", params.x).putInt("Y", params.y).commit();
					} else {
						screenOff();
					}
					break;
				}
				return true;
			}
		});
		windowManager.addView(bubble, params);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// Face down: gravity pulls along minus z; only the turn to face down counts.
		boolean faceDown = Math.abs(z + SensorManager.GRAVITY_EARTH) < 1.5f;
		if (hasCheckDownOff && faceDown && !isFaceDown) {
			screenOff();
		}
		isFaceDown = faceDown;
		// Comparing squared values avoids a square root: (30, 0, 0) gives 900, above about 601,
		// and at timestamp 1 sets the next allowed time to 1000000001.
		if (hasCheckShakeOff && x * x + y * y + z * z > SHAKE_ACCELERATION * SHAKE_ACCELERATION
				&& event.timestamp >= nextShakeTime) {
			nextShakeTime = event.timestamp + SHAKE_GAP_NANOS;
			screenOff();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private void screenOff() {
		Intent intent = new Intent(this, ScreenOffActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	public void onDestroy() {
		// windowManager is set only by showBubble, so checking bubble also guards it when the
		// bubble was never shown.
		if (bubble != null) {
			windowManager.removeView(bubble);
		}
		sensorManager.unregisterListener(this);
		unregisterReceiver(changeReceiver);
		super.onDestroy();
	}
}
