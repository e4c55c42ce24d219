// Stand-in for the ad SDK's AdView: no ad server here, so the banner is a plain word.
package com.waps;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdView {

	private final Context context;
	private final LinearLayout container;

	public AdView(Context context, LinearLayout container) {
		this.context = context;
		this.container = container;
	}

	public void DisplayAd(int seconds) {
		TextView banner = new TextView(context);
		banner.setText("广告 (" + seconds + "s)");
		container.addView(banner);
	}
}
