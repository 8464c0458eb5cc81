/*
 * Home-screen widget provider whose button opens MainActivity. Each update binds the button to a
 * broadcast aimed back at this provider with no action set. onReceive treats an action-less intent
 * as a tap: it starts the activity in a new task and rebinds the button on every instance of this
 * widget. Intents that carry an action go to the standard AppWidgetProvider dispatch.
 */
package com.solvotra.fingerprint.scanner;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class AppWidget extends AppWidgetProvider {

    public AppWidget() {
        super();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        // A click on the widget sends an action-less broadcast back to this provider
        Intent clickIntent = new Intent(context, AppWidget.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                clickIntent, 0);

        // Get the layout for the App Widget and attach an on-click listener
        // to the button
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_button_layout);
        views.setOnClickPendingIntent(R.id.widget_button, pendingIntent);

        // Tell the AppWidgetManager to perform an update on the current app widget
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
		// Only the click broadcast built in onUpdate lacks an action; system widget broadcasts
		// such as the update broadcast carry one, so they reach super.onReceive.
		if(action == null) {
			try {
				launchAppAndRefresh(context);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else super.onReceive(context, intent);
	}

	/**
	 * A receiver's context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is required for
	 * startActivity. Updating by ComponentName pushes the same RemoteViews, with the click intent
	 * re-attached, to all instances of this provider.
	 */
	private void launchAppAndRefresh(Context context) throws InterruptedException {
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
																 new Intent(context, AppWidget.class), 0);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_button_layout);
		views.setOnClickPendingIntent(R.id.widget_button, pendingIntent);
		Intent startAppIntent = new Intent(context, MainActivity.class);
		startAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(startAppIntent);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.updateAppWidget(new ComponentName(context, getClass()), views);
	}
}
