/*
 * Screen opened from the notification that turns the screen off and, from time to time, shows ads.
 * Without device admin it asks for admin and finishes. Otherwise it adds one to the saved counter
 * KEY_COUNT_SCREEN_ON and calls the lock or screen-off helpers. On resume it finishes unless a
 * network is connected and the count is at least 10, and onDestroy shows the interstitial under
 * the same test and then resets the count. For example, a saved 9 becomes 10, both ads load, and
 * the count goes back to 0 on destroy.
 */
package com.cymevel.activity;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;

import com.d.screenoff.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.cymevel.common.CommonFunctions;
import com.cymevel.common.SharedPreferencesUtility;

public class ScreenOffActivity extends Activity {

	private InterstitialAd mInterstitialAd;
	private AdView mAdView;
	/**
	 * Stays 0 when admin is missing, so showAd does nothing in that path.
	 */
	private int countScreenOff = 0;
	private Context context;
	private boolean isDelayLocking = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Declare context
		context = getApplicationContext();
		
		setContentView(R.layout.activity_screen_off);

		mAdView = (AdView) findViewById(R.id.ad_view);
		
		if (!CommonFunctions.isActiveAdmin(getApplicationContext())) {
			CommonFunctions.activeAdmin(this);
			finish();
		} else {
			// The count is saved before any ad is shown; showAd is the only place that sets it
			// back to 0.
			countScreenOff = SharedPreferencesUtility.getIntPreferences("KEY_COUNT_SCREEN_ON", 0, context);
			countScreenOff++;
			
			isDelayLocking = SharedPreferencesUtility.getBooleanPreferences("KEY_DELAY_LOCKING", false, context);
			
			initAd();
			
			// Save new count screen off
			SharedPreferencesUtility.savePreferences("KEY_COUNT_SCREEN_ON", countScreenOff, context);
		}
	}

	private void initAd() {
		// Create the interstitial.
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id));

		// Create ad listener.
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				loadInterstitial();
			}
		});
		
		// With delay locking, screenLock runs first and screenOff is posted to run 300 ms later on
		// this thread's Handler; without it, screenOff runs at once.
		if(isDelayLocking){
			// Lock now, turn the screen off after 300 ms
			CommonFunctions.screenLock(context);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						CommonFunctions.screenOff(context);
					}
				},300);
		} else {
			// OFF screen
			CommonFunctions.screenOff(context);
		}
	}

	/** Loads the interstitial if it is not loaded yet. */
	private void loadInterstitial() {
		if (mInterstitialAd != null && !mInterstitialAd.isLoaded()) {
			AdRequest adRequest = new AdRequest.Builder().build();
			mInterstitialAd.loadAd(adRequest);
		}
	}
	
	private void showInterstitial() {
		// If no interstitial has loaded yet, this starts a load instead of showing one, so nothing
		// is shown this time.
		if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		} else {
			loadInterstitial();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Below 10 opens, or with no network, the activity closes right away, and onDestroy then
		// skips the ad.
		if(!networkEnabled() || countScreenOff < 10){
			finish();
		} else {
			mAdView.resume();
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
			
			loadInterstitial();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mAdView.pause();
	}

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
	
	private void showAd(){
		if(!networkEnabled() || countScreenOff < 10){
			return;
		} else {
			showInterstitial();
			// The count is reset even when showInterstitial only started a load and showed
			// nothing.
			countScreenOff = 0;
			SharedPreferencesUtility.savePreferences("KEY_COUNT_SCREEN_ON", countScreenOff, context);
		}
	}

	@Override
	protected void onDestroy() {
		// showAd runs before super.onDestroy, while this activity is still the context of the
		// interstitial.
		showAd();
		super.onDestroy();
	}
}
