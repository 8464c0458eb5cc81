// Stand-in for the StartApp ad SDK, which is not served: only the members the app calls. It shows
// no ads; each call writes one log line naming itself.
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class StartAppAd {
	private static final String TAG = "StartApp";

	public StartAppAd(Context context) {
		Log.i(TAG, "StartAppAd.new");
	}

	public static void showSplash(Activity activity, Bundle savedInstanceState) {
		Log.i(TAG, "StartAppAd.showSplash");
	}

	public static void showSlider(Activity activity) {
		Log.i(TAG, "StartAppAd.showSlider");
	}

	public void onPause() {
		Log.i(TAG, "StartAppAd.onPause");
	}

	public void onResume() {
		Log.i(TAG, "StartAppAd.onResume");
	}
}
