package com.solvotra.fingerprint.scanner;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class RateManager {

	private MainActivity activity;
	private int launchCounter = 0;
	private SharedPreferences prefs;
	
	/*RateApp*/
	private Dialog rateDialog;
	private int waitSeconds = 0;
	private Timer rateTimer = null;
	/*RateApp*/
	
	
	/*
	 * public constructor
	 * set activity and increment usage Counter
	 * activity is needed for Dialog
	 * */
	public RateManager(MainActivity activity) {
		this.activity = activity;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
		this.launchCounter = prefs.getInt("prefslaunchcount", 0);
		this.launchCounter += 1;
		// Every construction counts as a launch, so the first instance has launchCounter 1 and
		// never shows the dialog.
		prefs.edit().putInt("prefslaunchcount", this.launchCounter).commit();
		Log.i("RateManager", "launchCounter: "+this.launchCounter);
	}
	
	
	
	
	/*
	 * shows a rate Dialog with timer after finish or Offerwall
	 * dialog will appear only 1 time and after 2 execution
	 * */
	public void showRateDialog(final boolean finishApp, final boolean offerWall) {
		
		Log.i("RateManager", "showRateDialog");
		
		//no online disable dialog and close
		if (isOnline() == false) {
			Log.i("RateManager", "condition isOnline failed");
			if (finishApp) {
				activity.finish();
			}
			return;
		}
		
		//only from the second launch on
		if (this.launchCounter < 2) {
			Log.i("RateManager", "condition launch counter false: "+this.launchCounter);
			if (finishApp) {
				activity.finish();
			} else if (offerWall) {
				activity.showOfferWall();
			}
			return;
		}
		
		//only as long as the app has not been rated
		if (this.prefs.getBoolean("prefsgivedrating", false) == true) {
			Log.i("RateManager", "already rated");
			if (finishApp) {
				activity.finish();
			} else if (offerWall) {
				activity.showOfferWall();
			}
			return;
		}
		
		
		// custom dialog
		this.rateDialog = new Dialog(new ContextThemeWrapper(this.activity, android.R.style.Theme_Dialog));
		this.rateDialog.setContentView(R.layout.rate_dialog);
		// Back and outside taps are blocked, so one of the two buttons must run the finish or
		// offer-wall step.
		this.rateDialog.setCancelable(false);
		this.rateDialog.setCanceledOnTouchOutside(false);
		this.rateDialog.getWindow().getAttributes().dimAmount = 0.6f;
		this.rateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		TextView text = this.rateDialog.findViewById(R.id.dialog_text);
		text.setText("We are giving you this app for free.\nWould you like to help us and rate/+1 this app?");
		this.rateDialog.show();

		
		final Button leftButton = this.rateDialog.findViewById(R.id.button_dialog_left);
		leftButton.setText("Later");
		
		Button rightButton = this.rateDialog.findViewById(R.id.button_dialog_right);
		rightButton.setText("Rate App");
		
		// start timer to delay the button and set value for timer
		this.waitSeconds = 0;
		leftButton.setEnabled(false);
		this.rateTimer = new Timer("RateWaitTimer");
		this.rateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the timer thread, and the button may only be changed on the UI
				// thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// waitSeconds counts down once per tick before "Not now" is enabled. With
						// 3 the labels go 2s, 1s, 0s, and the fourth tick (about 3s) enables it.
						// With 0 the first tick, at delay 0, enables it at once.
						if (waitSeconds == 0) {
							leftButton.setEnabled(true);
							leftButton.setText("Not now");
							leftButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Log.i("RateManager", "left click");
									
									rateDialog.cancel();
									if (finishApp) {
										activity.finish();
									} else if (offerWall) {
										activity.showOfferWall();
									}
								}
							});
							
							// Without this, every later tick would enable the button and attach
							// the listener again.
							rateTimer.cancel();
						} else {
							waitSeconds--;
							leftButton.setText("Wait: "+waitSeconds+"s");
						}
					}
				});
			}
		}, 0, 1000);

		
		
		// rate button with implicit intent from google play
		// save prefs and hide dialog
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("RateManager", "right click");
				
				SharedPreferences.Editor editor = prefs.edit();
			    // The flag is saved before the store is opened, so the dialog never returns even
			    // when no store app handles the link.
			    editor.putBoolean("prefsgivedrating", true);
			    editor.commit();
				
			    try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
				    intent.setData(Uri.parse("market://details?id="+activity.getApplicationContext().getPackageName().trim()));
					if (intent.resolveActivity(activity.getPackageManager()) != null) {
						activity.startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			    
				rateDialog.cancel();
				// This path never opens the offer wall, unlike the other exits.
				if (finishApp) {
					activity.finish();
				}
				
				
			}
		});
		
	}

	
	
	/*
	 * check if activity has network connection
	 * */
	public boolean isOnline() {
    	ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo ni = cm.getActiveNetworkInfo();
    	
    	// A network that is still connecting already counts as online.
    	if (ni != null && ni.isConnectedOrConnecting()) {
    	    return true;
    	}
    	return false;
    }
	
	
	
	/*
     * check if rateDialog is set and shown, if so dismiss
     * check if rateTimer is set, if so cancel timer
     * */
    public void stop() {
    	// Safe to call before showRateDialog, because both fields may still be null.
    	if (rateDialog != null && rateDialog.isShowing()) {
    		rateDialog.dismiss();
    		Log.i("RateManager", "rateDialog dismiss");
    	}
    	
    	if (rateTimer != null) {
    		rateTimer.cancel();
    		Log.i("RateManager", "timer interrupt");
    	}
    }

}
