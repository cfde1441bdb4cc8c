/*
 * Edits one colour in a dialog. The constructor splits the start colour into red, green and blue
 * bars of 0 to 255 under a preview strip. Each bar move rebuilds the colour from all three bars
 * and repaints the preview, and the OK button hands the current colour to the listener set by
 * setOnColorChangedListener, then dismisses the dialog.
 */
package com.cymevel.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Sets a colour with red, green and blue bars over a preview; OK reports it once through
 * OnColorChangedListener and closes.
 */
public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener,
		View.OnClickListener {

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	private OnColorChangedListener mListener;
	private SeekBar[] mBars = new SeekBar[3];
	private View mPreview;
	private int mColor;

	public ColorPickerDialog(Context context, int color) {
		super(context);
		mColor = color;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		mPreview = new View(context);
		mPreview.setBackgroundColor(color);
		layout.addView(mPreview, LinearLayout.LayoutParams.MATCH_PARENT, 100);
		int[] values = { Color.red(color), Color.green(color), Color.blue(color) };
		for (int i = 0; i < mBars.length; i++) {
			mBars[i] = new SeekBar(context);
			mBars[i].setMax(255);
			// The listener is attached only after setProgress, so setting the start value does not
			// call onProgressChanged while the later bars are still null.
			mBars[i].setProgress(values[i]);
			mBars[i].setOnSeekBarChangeListener(this);
			layout.addView(mBars[i]);
		}
		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(this);
		layout.addView(ok);
		setContentView(layout);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		mListener = listener;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Color.rgb always sets full alpha, so once any bar moves, the start colour's alpha is
		// lost.
		mColor = Color.rgb(mBars[0].getProgress(), mBars[1].getProgress(), mBars[2].getProgress());
		mPreview.setBackgroundColor(mColor);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onClick(View v) {
		mListener.onColorChanged(mColor);
		dismiss();
	}
}
