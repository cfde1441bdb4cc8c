/*
 * Settings screen for the screen-off feature: it restores saved flags and two colours through
 * SharedPreferencesUtility into checkboxes and colour swatches, and saves each change as soon as
 * the user clicks it. It also opens the "screenoff" preferences into static fields that other
 * classes read through the static getters. The colour choices feed an ongoing notification, id 0,
 * that opens ScreenOffActivity. onStop broadcasts three of the flags as "ACTION_CHANGE" and
 * restarts BubbleService if it is running.
 */
package com.cymevel.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.d.screenoff.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.cymevel.colorpicker.ColorPickerDialog;
import com.cymevel.common.CommonFunctions;
import com.cymevel.common.SharedPreferencesUtility;
import com.cymevel.service.BubbleService;

public class MainActivity extends Activity implements
		ColorPickerDialog.OnColorChangedListener {
	public static final int REQUEST_CODE_ENABLE_ADMIN = 1;
	
	/**
	 * These static getters read the shared pref, which is assigned only in onCreate, so an
	 * instance must have been created before any of them is called; the defaults are width 50, X
	 * 0, Y 0 and icon 14.
	 */
	public static int getWidth(){
		return pref.getInt("width",50);
	}
	
	public static int getX(){
		return pref.getInt("X",0);
	}
	
	public static int getY(){
		return pref.getInt("Y",0);
	}
	
	public static int geticon(){
		return pref.getInt("icon",14);
	}
	public static boolean Flag=true;
	/**
	 * Static so that code outside this activity reaches the same "screenoff" preferences; the
	 * editor is taken from this pref in onCreate.
	 */
	public static SharedPreferences pref;
	public static SharedPreferences.Editor editor; // opening the editor object


	
	/**
	 * Application context, used for the preference helper calls and for the broadcast sent in
	 * onStop.
	 */
	private Context context;

	// Check box
	private CheckBox chkDownOff;
	private CheckBox chkShakeOff;
	private CheckBox chkShowIcon;
	private CheckBox chkEnableNofification;
	private CheckBox chkDelayLocking;

	// Image View
	private ImageView imgTitleColor;
	private ImageView imgDescriptionColor;
	// has been check
	private boolean hasCheckDownOff;
	private boolean hasCheckShakeOff;
	private boolean hasCheckShowIcon;
	private boolean hasCheckEnableNotification;
	private boolean hasCheckDelayLocking;
	private int colorTitle;
	private int colorDescription;
	private ColorPickerDialog mDialog;
	/**
	 * Records which swatch the open colour dialog is editing; the two swatch click handlers set
	 * it, and onColorChanged reads it to pick the target.
	 */
	private boolean isTitle = false;

	private AdView mAdView;

	// Button
	private ImageButton btnRate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Declare context
		context = getApplicationContext();

		setContentView(R.layout.activity_main);

		// Init view
		// Image View
		imgTitleColor = (ImageView) findViewById(R.id.imgTitleColor);
		imgDescriptionColor = (ImageView) findViewById(R.id.imgDescriptionColor);
		// Reassigned on every onCreate, which overwrites the static pref and editor that the
		// getters above use.
		pref = getApplicationContext().getSharedPreferences("screenoff",MODE_PRIVATE); // 0 - for private mode
		editor = pref.edit();
		// if service is non-running we start service
	    if(!CommonFunctions.isMyServiceRunning(BubbleService.class,getApplicationContext())){
	    	startService(new Intent(getApplicationContext(), BubbleService.class));
	    }
		// Button
		btnRate = (ImageButton) findViewById(R.id.btnRate);
		btnRate.setOnClickListener(btnRateOnClick);

		chkDownOff = (CheckBox) findViewById(R.id.down_screen_off_chk);
		chkShakeOff = (CheckBox) findViewById(R.id.shake_off_chk);
		chkShowIcon = (CheckBox) findViewById(R.id.show_icon_chk);
		chkEnableNofification = (CheckBox) findViewById(R.id.chkEnableNofification);
		chkDelayLocking = (CheckBox) findViewById(R.id.chkDelayLocking);

		// Get preferences has been check if exist
		hasCheckDownOff = SharedPreferencesUtility
				.getBooleanPreferences("KEY_DOWN_SCREEN_OFF", false, context);
		hasCheckShakeOff = SharedPreferencesUtility.getBooleanPreferences(
				"KEY_SHAKE_OFF", false, context);
		hasCheckShowIcon = SharedPreferencesUtility.getBooleanPreferences(
				"KEY_SHOW_ICON", false, context);
		hasCheckEnableNotification = SharedPreferencesUtility
				.getBooleanPreferences("KEY_NOTIFICATION", false, context);
		hasCheckDelayLocking = SharedPreferencesUtility
				.getBooleanPreferences("KEY_DELAY_LOCKING", false, context);

		colorTitle = SharedPreferencesUtility.getIntPreferences(
				"KEY_TITLE_COLOR", Color.BLUE, context);
		colorDescription = SharedPreferencesUtility.getIntPreferences(
				"KEY_DESCRIPTION_COLOR", Color.GREEN, context);
		imgTitleColor.setBackgroundColor(colorTitle);
		imgDescriptionColor.setBackgroundColor(colorDescription);

		// setChecked does not fire click listeners, so restoring the saved states here does not
		// save them again.
		chkDownOff.setChecked(hasCheckDownOff);
		chkShakeOff.setChecked(hasCheckShakeOff);
		chkShowIcon.setChecked(hasCheckShowIcon);
		chkEnableNofification.setChecked(hasCheckEnableNotification);
		chkDelayLocking.setChecked(hasCheckDelayLocking);

		chkDownOff.setOnClickListener(chkDownOffOnClick);
		chkShakeOff.setOnClickListener(chkShakeOffOnClick);
		chkShowIcon.setOnClickListener(chkShowIconOnClick);
		chkEnableNofification.setOnClickListener(chkEnableNotificationOnClick);
		chkDelayLocking.setOnClickListener(chkDelayLockingOnClick);

		imgTitleColor.setOnClickListener(imgTitleColorOnClick);
		imgDescriptionColor.setOnClickListener(imgDescriptionColorOnClick);

		// Ask for device admin rights if not granted yet
		if (!CommonFunctions.isActiveAdmin(context)) {
			CommonFunctions.activeAdmin(MainActivity.this);
		}
		
		// Look up the AdView as a resource and load a request.
		mAdView = (AdView) findViewById(R.id.ad_view);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAdView.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mAdView.pause();
	}

	/**
	 * A new dialog is made on each call, starting from the given colour, and this activity
	 * receives the colour the user picks.
	 */
	protected void showDialogColor(int color) {
		mDialog = new ColorPickerDialog(this, color);
		mDialog.setOnColorChangedListener(this);
		mDialog.show();
	}

	/**
	 * Each checkbox handler reads the state after the toggle, keeps it in its field for the
	 * broadcast in onStop and saves it at once, so it survives a restart.
	 */
	private View.OnClickListener chkDownOffOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			hasCheckDownOff = ((CheckBox) v).isChecked();
			// Save hasCheck to shared preference
			SharedPreferencesUtility.savePreferences("KEY_DOWN_SCREEN_OFF",
					hasCheckDownOff, context);
		}
	};

	private View.OnClickListener chkShakeOffOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			hasCheckShakeOff = ((CheckBox) v).isChecked();

			// Save hasCheck to shared preference
			SharedPreferencesUtility.savePreferences("KEY_SHAKE_OFF",
					hasCheckShakeOff, context);
		}
	};

	private View.OnClickListener chkShowIconOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			hasCheckShowIcon = ((CheckBox) v).isChecked();

			// Save hasCheck to shared preference
			SharedPreferencesUtility.savePreferences("KEY_SHOW_ICON",
					hasCheckShowIcon, context);
		}
	};

	private View.OnClickListener chkEnableNotificationOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			hasCheckEnableNotification = ((CheckBox) v).isChecked();

			// Save hasCheck to shared preference
			SharedPreferencesUtility.savePreferences("KEY_NOTIFICATION",
					hasCheckEnableNotification, context);

			// The checkbox shows or removes the notification straight away, not only on the next
			// launch.
			if (hasCheckEnableNotification) {
				// Create notification
				createNotification();
			} else {
				// Cancel notification
				cancelNotification();
			}
		}
	};

	private View.OnClickListener chkDelayLockingOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			hasCheckDelayLocking = ((CheckBox) v).isChecked();

			// Save is delay locking to shared preference
			SharedPreferencesUtility.savePreferences("KEY_DELAY_LOCKING",
					hasCheckDelayLocking, context);
		}
	};

	private View.OnClickListener imgTitleColorOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// isTitle is set after show(), which returns without waiting for a pick, so the flag
			// is already set when the pick arrives; e.g. tap the title swatch while blue is saved,
			// the dialog opens at blue, then picking red updates the title.
			showDialogColor(colorTitle);
			isTitle = true;
		}
	};

	private View.OnClickListener imgDescriptionColorOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showDialogColor(colorDescription);
			isTitle = false;
		}
	};

	/**
	 * Updates the swatch, field and saved value chosen by isTitle, so a pick after tapping the
	 * description swatch changes only the description colour.
	 */
	@Override
	public void onColorChanged(int color) {
		if (isTitle) {
			imgTitleColor.setBackgroundColor(color);
			colorTitle = color;
			// Save new color
			SharedPreferencesUtility.savePreferences("KEY_TITLE_COLOR", colorTitle,context);
		} else {
			imgDescriptionColor.setBackgroundColor(color);
			colorDescription = color;
			// Save new color
			SharedPreferencesUtility.savePreferences("KEY_DESCRIPTION_COLOR", colorDescription,context);
		}

		// The notification is rebuilt so its text picks up the new colour, only while its checkbox
		// is on.
		cancelNotification();
		if (hasCheckEnableNotification) {
			createNotification();
		}
	}

	/**
	 * Builds a notification whose custom RemoteViews shows the title and description text in the
	 * current colours, and that opens ScreenOffActivity when tapped.
	 */
	private void createNotification() {
		// Prepare intent which is triggered if the notification is selected
		Intent intent = new Intent(this, ScreenOffActivity.class);
		// The request code is the current time in milliseconds cast to int, which keeps only its
		// low 32 bits.
		PendingIntent pIntent = PendingIntent.getActivity(this,
				(int) System.currentTimeMillis(), intent, 0);

		RemoteViews notification_view = new RemoteViews(getPackageName(),
				R.layout.notification_layout);

		notification_view.setTextColor(R.id.tvTitle, colorTitle);
		notification_view.setTextColor(R.id.tvDescription, colorDescription);

		Notification noti = new NotificationCompat.Builder(this)
				.setContentTitle(getString(R.string.screenoff_and_clock))
				.setContentText(getString(R.string.subject_screenoff))
				.setSmallIcon(R.drawable.screen)
				.setContent(notification_view).setContentIntent(pIntent)
				.build();

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// keep the notification as an ongoing one
		noti.flags |= Notification.FLAG_ONGOING_EVENT;
		// Id 0 is shared with cancelNotification, and posting again with id 0 replaces an existing
		// notification instead of adding a second.
		notificationManager.notify(0, noti);
	}

	private void cancelNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(0);
	}

	/**
	 * Returns true as soon as Wi-Fi, then mobile, then the active network is found connected;
	 * returns false only when all three are null or not connected.
	 */
	public boolean networkEnabled() {
		boolean res = true;
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// wifi
		NetworkInfo mNetworkInfo = conMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (mNetworkInfo == null || !mNetworkInfo.isConnected()) {
			// mobile
			mNetworkInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mNetworkInfo == null || !mNetworkInfo.isConnected()) {
				// active network
				mNetworkInfo = conMgr.getActiveNetworkInfo();
				if (mNetworkInfo == null || !mNetworkInfo.isConnected()) {
					res = false;
				}
			}
		}

		return res;

	}

	/**
	 * Only the down, shake and delay-locking flags go into the broadcast; show-icon and
	 * notification are not included.
	 */
	@Override
	protected void onStop() {
		try {
			// Broadcast the current settings
			Intent intent = new Intent();
			intent.setAction("ACTION_CHANGE");
			intent.putExtra("KEY_DOWN_SCREEN_OFF", hasCheckDownOff);
			intent.putExtra("KEY_SHAKE_OFF", hasCheckShakeOff);
			intent.putExtra("KEY_DELAY_LOCKING", hasCheckDelayLocking);
			context.sendBroadcast(intent);
			
			// Stopping and starting again gives a fresh service instance, but only if one was
			// running; exceptions are printed and ignored so that super.onStop still runs.
			if(CommonFunctions.isMyServiceRunning(BubbleService.class, getApplicationContext())){
				stopService(new Intent(this,
						BubbleService.class));
				// Restart the running service
				startService(new Intent(this,
						BubbleService.class));
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		super.onStop();
	}

	// Launch market to Rate Us
	private void launchMarket() {
		// Opens the store page for this package, and shows a toast when no app can handle the
		// market URI.
		Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(MainActivity.this, R.string.couldnt_launch_market,
					Toast.LENGTH_LONG).show();
		}
	}

	private View.OnClickListener btnRateOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			launchMarket();
		}
	};
}
