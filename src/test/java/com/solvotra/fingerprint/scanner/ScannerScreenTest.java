/*
 * Robolectric tests of MainActivity's scan screen. Holding the scan area runs the scanner-bar
 * sweep, and the release decides the outcome: after the chosen number of sweeps (3 unless changed)
 * it succeeds, otherwise the access-denied dialog appears. The tests drive the sweep frame by
 * frame with hold and release, and also cover the dialog's buttons, the menu and button actions,
 * the scan-count and lock-screen settings, and the rate dialog that follows a success. The ad SDK
 * stubs only log, so an offer wall is detected by its log line. @Before gives each test a fresh
 * activity, and relaunch starts another, which counts as one more launch.
 */
package com.solvotra.fingerprint.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ScannerScreenTest {
	/**
	 * The activity that relaunch started last; every helper reads from it.
	 */
	private MainActivity activity;

	@Before
	public void start() {
		// Robolectric's media player plays only sources that it is told about.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		relaunch();
	}

	/**
	 * Touches the scan area and plays the host's animation frames for the given number of sweeps,
	 * with the clock alone moving so that no frame of Robolectric's own comes between.
	 */
	private void hold(int sweeps) {
		// A down event alone starts the sweep; the matching up event comes only from release.
		activity.findViewById(R.id.scanArea).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Animation sweep = activity.findViewById(R.id.scannerBarImage).getAnimation();
		frame(sweep);
		// hold(n) starts n legs: one frame starts the first, and each of the n-1 rounds ends a leg
		// and starts the next, so hold(3) leaves the third leg running. The loop stops early once
		// the bar's animation is replaced or cleared, as happens after ten sweeps.
		for (int i = 1; i < sweeps && sweep == activity.findViewById(R.id.scannerBarImage).getAnimation(); i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
			frame(sweep); // ends a leg
			frame(sweep); // starts the next one
		}
	}

	private void release() {
		activity.findViewById(R.id.scanArea).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		// Runs the work the release posted, such as showing the dialog, before the test checks the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void frame(Animation sweep) {
		// Calling getTransformation by hand at the current uptime is what makes the animation
		// reach its repeat and end callbacks here.
		sweep.getTransformation(SystemClock.uptimeMillis(), new Transformation());
	}

	private boolean denied() {
		// Robolectric records which resource a drawable was created from; a red fingerprint
		// background means access was denied.
		return shadowOf(activity.findViewById(R.id.mainLayout).getBackground()).getCreatedFromResId()
				== R.drawable.fingerprint_red;
	}

	private int hint() {
		return shadowOf(((ImageView) activity.findViewById(R.id.infoTextImageView)).getDrawable()).getCreatedFromResId();
	}

	private static boolean offerWallShown() {
		// The log keeps every line since the last clear, so tests clear it before each action they
		// check.
		return ShadowLog.getLogsForTag("MobileCore").stream().anyMatch(l -> l.msg.equals("MobileCore.showOfferWall"));
	}

	private Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void releaseAtChosenCountSucceeds() {
		hold(3);
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// The last vibration, 50 ms, ran while the finger was still down.
		assertEquals(50, shadowOf(vibrator).getMilliseconds());
		assertEquals(R.drawable.info_text2, hint());
		release();
		assertEquals(R.drawable.info_text, hint());
		assertFalse(denied());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		// First launch: the rate manager finishes the activity instead of asking.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void releaseAtOtherCountIsDenied() {
		// Both 2 and 4 differ from the default count of 3. Each dialog is dismissed, so the next
		// round's latest dialog is a new one.
		for (int sweeps : new int[] {2, 4}) {
			hold(sweeps);
			release();
			assertTrue(denied());
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(activity.getString(R.string.acess_denied_dialog_title), shadowOf(dialog).getTitle());
			dialog.dismiss();
		}
		assertFalse(activity.isFinishing());
	}

	@Test
	public void holdingPastTenSweepsIsDeniedOnce() {
		hold(11);
		assertTrue(denied());
		// After ten sweeps the bar's animation is removed and the denial is shown at once; the
		// later release adds no second dialog.
		assertNull(activity.findViewById(R.id.scannerBarImage).getAnimation());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		release();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void accessDeniedDialogButtons() throws Exception {
		activity.showAccessDeniedDialog();
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(offerWallShown());

		// Negative: the store link when nothing handles it falls back to the offer wall.
		ShadowLog.clear();
		activity.showAccessDeniedDialog();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(offerWallShown());
		assertNull(nextStarted());

		ShadowLog.clear();
		Intent store = installStore(activity);
		activity.showAccessDeniedDialog();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(store.getData(), nextStarted().getData());
		assertFalse(offerWallShown());

		activity.showAccessDeniedDialog();
		click(AlertDialog.BUTTON_NEUTRAL);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Installs an app that handles the store link, and returns that link's intent. */
	static Intent installStore(Activity activity) throws Exception {
		// The component and filter are made up: any activity that takes VIEW with the market
		// scheme lets the link resolve. HouseAdsTest uses this too.
		ComponentName storeApp = new ComponentName("store.app", "store.app.Details");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("market");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(storeApp);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(storeApp, filter);
		// The intent is only built, not started, so callers compare its data with what the app
		// itself started.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.market_link)));
	}

	@Test
	public void rateShareMoreAndBack() {
		// Each loop runs the menu path and the button path for one action and expects the same
		// intent or log line from both.
		for (Runnable rate : new Runnable[] {
				() -> shadowOf(activity).clickMenuItem(R.id.menu_rateapp),
				() -> activity.rateButtonPressed(null)}) {
			rate.run();
			assertEquals(activity.getString(R.string.market_link), nextStarted().getDataString());
		}
		for (Runnable share : new Runnable[] {
				() -> shadowOf(activity).clickMenuItem(R.id.menu_shareapp),
				() -> activity.shareButtonPressed(null)}) {
			share.run();
			Intent chooser = nextStarted();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(activity.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
			assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(activity.getString(R.string.http_market_link)));
		}
		for (Runnable more : new Runnable[] {
				() -> shadowOf(activity).clickMenuItem(R.id.menu_freecoolapps),
				() -> activity.moreButtonPressed(null),
				() -> activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))}) {
			ShadowLog.clear();
			more.run();
			assertTrue(offerWallShown());
		}
		assertFalse(activity.isFinishing());
	}

	@Test
	public void scanCountIsSavedAndUsedAfterRestart() {
		shadowOf(activity).clickMenuItem(R.id.menu_nrofscans);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.scanNrSeekBar)).setProgress(4);
		assertEquals("Scan cycles: (5)", shadowOf(dialog).getTitle().toString());
		dialog.dismiss();

		// After a relaunch the saved count of 5 applies: three sweeps are now denied and five
		// succeed.
		relaunch();
		hold(3);
		release();
		assertTrue(denied());
		ShadowDialog.getLatestDialog().dismiss();
		hold(5);
		release();
		assertFalse(denied());
	}

	@Test
	public void lockScreenCheckBoxRegistersUnlocker() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(activity).clickMenuItem(R.id.menu_useaslockscreen);
		CheckBox lock = ShadowDialog.getLatestDialog().findViewById(R.id.lockscreenCheckbox);
		// Checking the box stores lock as true in the fingerprint preferences, and both screen-on
		// and user-present broadcasts then open MainActivity.
		lock.performClick();
		assertTrue(app.getSharedPreferences("fingerprint", Context.MODE_PRIVATE).getBoolean("lock", false));
		for (String action : new String[] {Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT}) {
			app.sendBroadcast(new Intent(action));
			shadowOf(Looper.getMainLooper()).idle();
			Intent opened = shadowOf(app).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		}

		lock.performClick();
		// With true as the default, this passes only when false was actually stored.
		assertFalse(app.getSharedPreferences("fingerprint", Context.MODE_PRIVATE).getBoolean("lock", true));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void newActivityRegistersUnlockerOnlyWhileLockIsOn() {
		Application app = RuntimeEnvironment.getApplication();
		// The setting is stored before the relaunch, so the new activity starts with the setting
		// on.
		app.getSharedPreferences("fingerprint", Context.MODE_PRIVATE).edit().putBoolean("lock", true).commit();
		relaunch();
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// The receiver itself opens nothing once the setting is off.
		app.getSharedPreferences("fingerprint", Context.MODE_PRIVATE).edit().putBoolean("lock", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		activity.finish();
	}

	/** Starts MainActivity; a second call is a second launch, as the rate manager counts them. */
	private void relaunch() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void succeed() {
		// Three sweeps match the default count, so this is a success.
		hold(3);
		release();
	}

	@Test
	public void rateDialogNotNowAfterWait() throws InterruptedException {
		// This is the second launch, so the rate manager asks instead of finishing at once.
		relaunch();
		succeed();
		Dialog rate = ShadowDialog.getLatestDialog();
		Button later = rate.findViewById(R.id.button_dialog_left);
		assertFalse(activity.isFinishing());
		// The wait timer enables "Not now" from its own thread.
		HouseAdsTest.until(later::isEnabled, 2000);
		assertEquals("Not now", later.getText().toString());
		later.performClick();
		assertFalse(rate.isShowing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rateAppSavesFlagOpensStoreAndNeverAsksAgain() throws Exception {
		// The package manager is shared by the whole app, so the handler installed through the
		// first activity also serves the relaunched one.
		Intent store = installStore(activity);
		relaunch();
		succeed();
		Dialog rate = ShadowDialog.getLatestDialog();
		rate.findViewById(R.id.button_dialog_right).performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("prefsgivedrating", false));
		assertEquals(store.getData(), nextStarted().getData());
		assertTrue(activity.isFinishing());

		// A third launch after rating finishes at once; the latest dialog is still the old rate
		// dialog, now closed.
		relaunch();
		succeed();
		assertTrue(activity.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void offlineSuccessFinishesWithoutAsking() {
		ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, even this second launch finishes after the success without the
		// rate dialog.
		shadowOf(network).setActiveNetworkInfo(null);
		relaunch();
		succeed();
		assertTrue(activity.isFinishing());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}
}
