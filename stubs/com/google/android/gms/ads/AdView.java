// Stand-in for Google Mobile Ads' AdView: no network; a grey box that says where the ad would be.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.DKGRAY);
		setTextColor(Color.WHITE);
	}

	public void loadAd(AdRequest request) {
		// Fixed text; the real AdView loads an ad.
		setText("Ad stand-in");
	}

	public void pause() {
	}

	public void resume() {
	}
}
