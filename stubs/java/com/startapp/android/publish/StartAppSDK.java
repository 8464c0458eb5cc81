// Stand-in for the StartApp ad SDK, which is not served: only the member the app calls. It shows
// no ads; the call writes one log line naming itself.
package com.startapp.android.publish;

import android.app.Activity;
import android.util.Log;

public class StartAppSDK {
	public static void init(Activity activity, String devId, String appId, boolean returnAds) {
		Log.i("StartApp", "StartAppSDK.init");
	}
}
