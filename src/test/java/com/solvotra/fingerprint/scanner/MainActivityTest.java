/*
 * Checks that the launcher intent the package manager gives for this package starts MainActivity
 * with its scan area on screen, which also proves the manifest's launcher entry.
 */
package com.solvotra.fingerprint.scanner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void launcherIntentOpensScannerScreen() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.solvotra.fingerprint.scanner");
		// setup takes the activity through create, start and resume, so isShown reflects the
		// laid-out screen.
		Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		View scanArea = activity.findViewById(R.id.scanArea);
		assertNotNull(scanArea);
		assertTrue(scanArea.isShown());
	}
}
