// Stand-in for the MobileCore ad SDK, which is not served: only the members the app calls. It shows
// no ads; each call writes one log line naming itself.
package com.ironsource.mobilcore;

import android.app.Activity;
import android.util.Log;

public class MobileCore {
	public enum LOG_TYPE { PRODUCTION }

	public enum AD_UNITS { ALL_UNITS }

	private static final String TAG = "MobileCore";

	public static void init(Activity activity, String devHash, LOG_TYPE logType, AD_UNITS... adUnits) {
		Log.i(TAG, "MobileCore.init");
	}

	public static void showOfferWall(Activity activity, Object callback) {
		Log.i(TAG, "MobileCore.showOfferWall");
	}

	public static void refreshOffers() {
		Log.i(TAG, "MobileCore.refreshOffers");
	}

	public static void showStickee(Activity activity) {
		Log.i(TAG, "MobileCore.showStickee");
	}
}
