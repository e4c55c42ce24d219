// Stand-in for the ad and points SDK's AppConnect. Points are paid for and no offer can be had
// here, so nothing raises the balance: it starts at 0 in this stand-in's own preferences file.
package com.waps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

public class AppConnect {

	private static final String CURRENCY = "积分";
	private static AppConnect instance;

	private final SharedPreferences points;

	private AppConnect(Context context) {
		points = context.getApplicationContext().getSharedPreferences("waps_points", 0);
	}

	public static synchronized AppConnect getInstance(Context context) {
		if (instance == null)
			instance = new AppConnect(context);
		return instance;
	}

	public void getPoints(UpdatePointsNotifier notifier) {
		notifier.getUpdatePoints(CURRENCY, points.getInt("balance", 0));
	}

	public void spendPoints(int amount, UpdatePointsNotifier notifier) {
		int balance = points.getInt("balance", 0);
		if (balance < amount) {
			notifier.getUpdatePointsFailed("balance " + balance + " is under " + amount);
			return;
		}
		points.edit().putInt("balance", balance - amount).commit();
		notifier.getUpdatePoints(CURRENCY, balance - amount);
	}

	public void showOffers(Context context) {
		new AlertDialog.Builder(context).setTitle("更多应用")
				.setMessage("No offers can be had here.").show();
	}

	public void finalize() {
		instance = null;
	}
}
