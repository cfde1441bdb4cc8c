// Stand-in for Google Mobile Ads' InterstitialAd: no network; loadAd makes it loaded, show() closes it at once.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void loadAd(AdRequest request) {
		loaded = true;
	}

	public void show() {
		loaded = false;
		// Closes at once; a real interstitial waits for the user.
		listener.onAdClosed();
	}
}
