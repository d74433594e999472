/*
 * Stand-in for the ad SDK's banner view (the ad service is not rebuilt here): a plain grey box of
 * the banner's size. loadAd answers on the main thread, as the SDK does, and always with an ad:
 * the activities answer a failure by loading again.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad {
	private final AdSize size;
	private AdListener listener;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		this.size = size;
		setBackgroundColor(Color.LTGRAY);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onReceiveAd(AdView.this);
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float d = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (size.width * d), widthMeasureSpec),
				resolveSize((int) (size.height * d), heightMeasureSpec));
	}
}
