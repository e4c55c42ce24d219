// Stand-in for the ad and points SDK's UpdatePointsNotifier: how AppConnect answers a points request.
package com.waps;

public interface UpdatePointsNotifier {

	void getUpdatePoints(String currencyName, int pointsLeft);

	void getUpdatePointsFailed(String error);
}
