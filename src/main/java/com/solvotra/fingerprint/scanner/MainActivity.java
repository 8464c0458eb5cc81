/*
 * Fake fingerprint-scan screen: while a finger rests on the scan area, a bar sweeps back and
 * forth, and each pass plays a sound and vibrates. Lifting the finger decides the result. If the
 * number of passes equals maxScans, a rating dialog and a house-ad dialog appear; any other count
 * shows a red fingerprint, plays a denied sound and opens a dialog. maxScans comes from the "max"
 * preference. The "lock" preference decides whether the Unlocker receiver is registered. Menu
 * items, layout buttons and the back key lead to rating, sharing, the two settings dialogs or the
 * MobileCore offer wall.
 */
package com.solvotra.fingerprint.scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.ironsource.mobilcore.MobileCore;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

public class MainActivity extends Activity {
	private Vibrator vibrator;
	private SharedPreferences prefs;
	private LinearLayout scanArea;
	private LinearLayout mainLayout;
	private ImageView scannerBar;
	private TranslateAnimation scanAnimation;
	private MediaPlayer dotSound;
	private MediaPlayer deniedSound;
	private ImageView infoTextImage;
	private RateManager rateManager;
	private HouseAdsManager houseAdsManager;
	private ImageView inhouseBanner;
	/**
	 * One shared receiver instance, so the lock-screen toggle and onDestroy register and
	 * unregister the same object.
	 */
	private Unlocker unlocker = new Unlocker();
	/**
	 * Number of sweep passes in the current touch. It is reset on each ACTION_DOWN and incremented
	 * at the animation's start and on each repeat, so the first pass counts as 1.
	 */
	private int scanCount = 0;
	/**
	 * Target pass count, 3 by default until onResume reads "max". The seek bar stores progress +
	 * 1, so a stored value is at least 1.
	 */
	private int maxScans = 3;
	private StartAppAd startAppAd = new StartAppAd(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both ad SDKs are initialised before any splash, slider, stickee or offer-wall call
		// below.
		MobileCore.init(this, "YOUR_MOBILECORE_DEV_HASH", MobileCore.LOG_TYPE.PRODUCTION, MobileCore.AD_UNITS.ALL_UNITS);
		StartAppSDK.init(this, "YOUR_STARTAPP_DEV_ID", "YOUR_STARTAPP_APP_ID", true);
		StartAppAd.showSplash(this, savedInstanceState);
		setContentView(R.layout.activity_main);
		StartAppAd.showSlider(this);
		rateManager = new RateManager(this);
		houseAdsManager = new HouseAdsManager(this, "rd0o");
		inhouseBanner = findViewById(R.id.inhouseBanner);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Hardware volume keys adjust the music stream, which MediaPlayer uses by default for the
		// dot and denied sounds.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The "fingerprint" file and its "lock" key are also read by Unlocker.
		prefs = getSharedPreferences("fingerprint", Context.MODE_PRIVATE);
		// Registration at startup follows the saved lock flag, so the receiver is active again
		// after the app restarts. Any failure is only logged.
		if (prefs.getBoolean("lock", false)) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			try {
				this.registerReceiver(unlocker, filter);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mainLayout = this.findViewById(R.id.mainLayout);
		scanArea = this.findViewById(R.id.scanArea);
		scannerBar = this.findViewById(R.id.scannerBarImage);
		infoTextImage = this.findViewById(R.id.infoTextImageView);

		scanArea.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// The animation is rebuilt on each touch so widths are read at that moment. X
					// moves from 0 by an absolute delta of scanArea width minus bar width, which
					// ends the bar at the right edge: a 600 px area with a 40 px bar gives 560 px.
					// Y stays at 0.
					scanAnimation = new TranslateAnimation(
							Animation.RELATIVE_TO_PARENT, 0,
							Animation.ABSOLUTE, scanArea.getWidth()
									- scannerBar.getWidth(),
							Animation.RELATIVE_TO_PARENT, 0,
							Animation.RELATIVE_TO_PARENT, 0);
					// With a reverse, infinite repeat and a 1000 ms duration, the bar bounces edge
					// to edge, one counted pass per second.
					scanAnimation.setRepeatMode(Animation.REVERSE);
					scanAnimation.setRepeatCount(Animation.INFINITE);
					scanAnimation.setDuration(1000); // in ms
					scanAnimation.setAnimationListener(animationListener);
					// The reset must happen before startAnimation, because onAnimationStart
					// increments the count for the first pass.
					scanCount = 0;
					mainLayout.setBackgroundResource(R.drawable.fingerprint_white);
					scannerBar.startAnimation(scanAnimation);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// Clearing the running animation fires onAnimationEnd, which uses scanCount to
					// choose the rating or the denied outcome.
					scannerBar.clearAnimation();
					infoTextImage.setImageResource(R.drawable.info_text);
				}
				// Consuming ACTION_DOWN is what lets this view receive the matching ACTION_UP.
				return true;
			}
		});
		houseAdsManager.showBanner(inhouseBanner);
		houseAdsManager.showRadDialog(false, null);
		MobileCore.showStickee(this);
	}

	/**
	 * The player is created lazily once and reused across passes. MediaPlayer.create returns null
	 * on failure; the resulting exception is caught and logged, and the vibration is skipped
	 * because it comes after start().
	 */
	protected void playDotSound() {
		try {
			if (dotSound == null) {
				dotSound = MediaPlayer.create(MainActivity.this, R.raw.dot);
			}

			dotSound.start();
			vibrate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs from onAnimationEnd whenever the pass count does not equal maxScans, swapping the
	 * background to fingerprint_red and playing the denied sound from a lazily created player.
	 */
	protected void showDeniedState() {
		infoTextImage.setImageResource(R.drawable.info_text);
		mainLayout.setBackgroundResource(R.drawable.fingerprint_red);

		try {
			if (deniedSound == null) {
				deniedSound = MediaPlayer.create(MainActivity.this,
						R.raw.denied);
			}
			deniedSound.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

		scannerBar.clearAnimation();

		showAccessDeniedDialog();
	}

	protected void showAccessDeniedDialog() {
		// The ContextThemeWrapper gives the builder the platform dialog theme. The positive button
		// opens the offer wall, the negative button opens the market link, and the neutral button
		// only cancels.
		AlertDialog.Builder accessDeniedDialog = new AlertDialog.Builder(
				new ContextThemeWrapper(MainActivity.this,
						android.R.style.Theme_Dialog));
		accessDeniedDialog.setIcon(android.R.drawable.ic_dialog_alert);
		accessDeniedDialog.setTitle(getResources().getString(
				R.string.acess_denied_dialog_title));
		accessDeniedDialog.setMessage(getResources().getString(
				R.string.acess_denied_dialog_message));
		accessDeniedDialog.setCancelable(true);
		accessDeniedDialog.setPositiveButton(getResources().getString(
				R.string.acess_denied_dialog_positive_button), new OfferWallListener());
		accessDeniedDialog.setNegativeButton(getResources().getString(
				R.string.acess_denied_dialog_negative_button), new MarketLinkListener());
		accessDeniedDialog.setNeutralButton(getResources().getString(
				R.string.acess_denied_dialog_neutral_button), new CancelListener());
		accessDeniedDialog.create().show();
	}

	private final class CancelListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
		}
	}

	private final class OfferWallListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) { 
			showOfferWall();
		}
	}

	private final class MarketLinkListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
			try {
				Intent rateIntent = new Intent(Intent.ACTION_VIEW);
				rateIntent.setData(Uri.parse(getResources().getString(R.string.market_link)));
				// When no installed app can handle the market URI, the offer wall is shown
				// instead; any exception thrown while starting the activity falls back the same
				// way.
				if (rateIntent.resolveActivity(getPackageManager()) != null) {
					startActivity(rateIntent);
				} else {
					showOfferWall();
				}
			} catch (Exception e) {
				showOfferWall();
			}
		}
	}

	public void moreButtonPressed(View view) {
		vibrate();
		showOfferWall();
	}

	public void shareButtonPressed(View view) {
		vibrate();
		try {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");

			shareIntent.putExtra(Intent.EXTRA_SUBJECT,
					getResources().getString(R.string.app_name));
			shareIntent.putExtra(Intent.EXTRA_TEXT,
					"Hey, check out this cool app: "
							+ getResources().getString(R.string.http_market_link));
			// The chooser lets the user pick the target app each time. If no sharing app exists,
			// the exception path shows the offer wall.
			startActivity(Intent.createChooser(shareIntent, "Share via"));
		} catch (Exception e) {
			showOfferWall();
		}
	}

	public void rateButtonPressed(View view) {
		vibrate();
		try {
			Toast toast = Toast.makeText(this, "Thanks for rating us ;)",
					Toast.LENGTH_LONG);
			toast.show();

			Intent rateIntent = new Intent(Intent.ACTION_VIEW);
			rateIntent.setData(Uri.parse(getResources().getString(R.string.market_link)));
			startActivity(rateIntent);
		} catch (Exception e) {
			showOfferWall();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here and routed to onBackPressed, which does not call super, so
		// back does not finish this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		vibrate();
		showOfferWall();
	}

	@Override
	protected void onPause() {
		super.onPause();
		startAppAd.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The value is reread on every resume, with the current field as the default when "max"
		// has never been stored.
		maxScans = prefs.getInt("max", maxScans);
		startAppAd.onResume();
		houseAdsManager.showBanner(inhouseBanner);
	}

	/**
	 * The receiver is registered only when the lock flag was on, so unregistering may throw
	 * IllegalArgumentException, which is caught. Both players are released only if they were
	 * created.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("UNREGISTERING RECEIVER...");
		try {
			this.unregisterReceiver(unlocker);
		} catch (IllegalArgumentException e) {
			System.out.println("Receiver is already unregistered!");
		}
		rateManager.stop();
		houseAdsManager.stop();
		if (dotSound != null) {
			dotSound.release();
		}
		if (deniedSound != null) {
			deniedSound.release();
		}
	}

	protected void vibrate() {
		// Short 50 ms pulse used as tap and scan feedback throughout the activity.
		vibrator.vibrate(50);
	}

	/**
	 * Counts passes and chooses the outcome. With maxScans = 3: the start sets the count to 1, the
	 * first repeat sets 2 and shows info_text, and the second repeat sets 3 and shows info_text2.
	 * Releasing then gives 3, which opens the rating dialog; releasing after another pass gives 4,
	 * which shows the denied state.
	 */
	protected Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			scanCount++;
			System.out.println("onAnimationStart: " + scanCount);
			playDotSound();

		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			scanCount++;
			System.out.println("onAnimationRepeat: " + scanCount);
			playDotSound();
			// Reaching exactly maxScans switches the hint to info_text2. Going past 10 sweeps
			// fails the scan without waiting for release: stopping the sweep runs onAnimationEnd,
			// which shows the denied state once.
			if (scanCount == maxScans) {
				infoTextImage.setImageResource(R.drawable.info_text2);
			} else if (scanCount > 10) {
				scannerBar.clearAnimation();
			} else {
				infoTextImage.setImageResource(R.drawable.info_text);
			}
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Only an exact match succeeds; releasing too early or too late both go to
			// showDeniedState.
			if (scanCount == maxScans) {
				rateManager.showRateDialog(true, false);
				houseAdsManager.showRadDialog(false, null);
			} else {
				showDeniedState();
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_rateapp:
			vibrate();
			try {
				Toast toast = Toast.makeText(this, "Thanks for rating us ;)",
						Toast.LENGTH_LONG);
				toast.show();

				Intent rateIntent = new Intent(Intent.ACTION_VIEW);
				rateIntent.setData(Uri.parse(getResources().getString(R.string.market_link)));
				startActivity(rateIntent);
			} catch (Exception e) {
				showOfferWall();
			}
			return true;

		case R.id.menu_useaslockscreen:
			vibrate();

			// The checkbox starts from the stored flag. Each toggle writes the flag synchronously
			// with commit and registers or unregisters the receiver, so the change takes effect
			// without a restart.
			final Dialog useAsLockScreenDialog = new Dialog(this);
			useAsLockScreenDialog.setContentView(R.layout.lock_check);
			useAsLockScreenDialog.setTitle("Use as Lock Screen");
			((CheckBox) useAsLockScreenDialog.findViewById(R.id.lockscreenCheckbox))
					.setChecked(prefs.getBoolean("lock", false));
			((CheckBox) useAsLockScreenDialog.findViewById(R.id.lockscreenCheckbox))
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("lock", isChecked);
							editor.commit();

							if (isChecked) {
								System.out.println("REGISTERING RECEIVER...");
								IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
								filter.addAction(Intent.ACTION_USER_PRESENT);
								MainActivity.this.registerReceiver(unlocker, filter);
							} else {
								System.out.println("UNREGISTERING RECEIVER...");
								try {
									MainActivity.this.unregisterReceiver(unlocker);
								} catch (IllegalArgumentException e) {
									System.out.println("Receiver is already unregistered!");
								}
							}
						}
					});
			useAsLockScreenDialog.show();
			return true;

		case R.id.menu_freecoolapps:
			showOfferWall();
			return true;

		case R.id.menu_shareapp:
			vibrate();
			try {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");

				shareIntent.putExtra(
						Intent.EXTRA_SUBJECT,
						getResources().getString(
								R.string.app_name));
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						"Hey, check out this cool app: "
								+ getResources().getString(R.string.http_market_link));
				startActivity(Intent.createChooser(shareIntent, "Share via"));
			} catch (Exception e) {
				showOfferWall();
			}
			return true;

		case R.id.menu_nrofscans:
			vibrate();

			final Dialog roundSetterDialog = new Dialog(this);
			roundSetterDialog.setContentView(R.layout.round_setter);
			roundSetterDialog.setTitle("Scan cycles: (" + maxScans + ")");
			// SeekBar progress is zero-based, so it shows maxScans - 1 (3 becomes 2). The listener
			// is attached after setProgress, so this initial value triggers no write.
			SeekBar scanSeekBar = roundSetterDialog.findViewById(R.id.scanNrSeekBar);
			scanSeekBar.setProgress(maxScans - 1);
			scanSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Each change stores progress + 1 in the preferences and in the field, then
					// refreshes the title: progress 4 gives 5 scan cycles.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("max", progress + 1);
					editor.commit();
					maxScans = progress + 1;
					roundSetterDialog.setTitle("Scan cycles: (" + maxScans + ")");
				}
			});
			roundSetterDialog.show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Shows the MobileCore offer wall, then asks the SDK to refresh its offers.
	 */
	public void showOfferWall() {
		MobileCore.showOfferWall(this, null);
		MobileCore.refreshOffers();
	}

}
