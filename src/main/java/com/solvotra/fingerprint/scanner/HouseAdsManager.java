/*
 * Downloads an XML list of promoted apps in the background, or restores the same list from shared
 * preferences when its version has not changed, and rotates those apps through a modal dialog and
 * a timed banner. The constructor starts the fetch. showRadDialog and showBanner each start a
 * thread that polls the shared volatile processing flag until the fetch (or stop) clears it, then
 * do their UI work on the activity's UI thread. Promotion only happens if the list names this
 * app's own package. pickNextApp is the shared selector, and stop() ends threads, the timer and
 * any pending fetch before saving the apps back to preferences.
 */
package com.solvotra.fingerprint.scanner;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HouseAdsManager {
    private MainActivity activity;
    private SharedPreferences prefs;
    /**
     * Filled by the background fetch, either from parsed XML or from the cache, and read on the UI
     * thread by pickNextApp, so its contents are only dependable once processing is false.
     */
    private List<AppInfo> apps = null;
    private AsyncTask<String, Void, String> xmlTask;
    /**
     * Set to true only by applyPromotion, when this app's package appears in the list's
     * comma-separated promoting packages. While false, the dialog and banner show nothing.
     */
    private boolean doPromotion = false;
    private Dialog dialog;
    /**
     * Starts as true, so the dialog and banner threads wait. It is cleared by applyPromotion, by a
     * connection error or cancellation in doInBackground, or by stop(). It is volatile so that the
     * polling threads see the write made on another thread.
     */
    private volatile boolean processing = true;
    /**
     * Remembered so the dialog and the next banner rotation can avoid repeating the package the
     * banner is showing right now.
     */
    private AppInfo bannerApp = null;
    private AppInfo radApp = null;
    private Timer bannerTimer = null;
    private Thread radThread;
    private Thread bannerThread;

    /**
     * Persisted launch counter. Its parity decides whether the banner appears on this launch.
     */
    private int launchCount = 0;
    // Base URL of the ad list, kept in pieces
    private String urlPart1 = "ht";
    private String urlPart2 = "tp:";
    private String urlPart3 = "//ad";
    private String urlPart4 = "s.h";
    private String urlPart5 = "ouse";
    private String urlPart6 = "li";
    private String urlPart7 = "st.ex";
    private String urlPart8 = "ample/";

    // Values added to an app's show counter when it is picked; lower means shown more often
    public enum AppPriority { NORMAL(2), HIGH(1); public int value; AppPriority(int value) { this.value = value; } public int getValue() { return value; }}
    private boolean debugEnabled = false;
    public void log(String msg) { if(debugEnabled) { Log.d("HouseAdsManager", msg); System.out.println("HouseAdsManager " + msg); } }

    /**
     * Counts the launch, then starts the list fetch. The finished URL is the pieced base followed
     * by listName, so listName selects which list file is requested.
     */
    public HouseAdsManager(MainActivity act, String listName) {
        activity = act;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Read, incremented and written back before anything else. On a first launch the default 0
        // becomes 1, which is odd, so the banner is shown.
        launchCount = prefs.getInt("prefslaunchcountinhouse", 0);
        launchCount++;
        prefs.edit().putInt("prefslaunchcountinhouse", launchCount).commit();
        apps = new ArrayList<AppInfo>();
        processing = true;
        log("processing = true");
        log("URL IS: " + urlPart1 + urlPart2 + urlPart3 + urlPart4 + urlPart5 + urlPart6 + urlPart7 + urlPart8 + listName);
        // Kept so stop() can cancel the fetch if it has not finished.
        xmlTask = new XmlFetchTask().execute(urlPart1 + urlPart2 + urlPart3 + urlPart4 + urlPart5 + urlPart6 + urlPart7 + urlPart8 + listName);
    }

    /**
     * Serialises every app with AppInfo.toString into a JSON array stored under one preference
     * key. Show counters, shown flags and Base64 images therefore survive to the next launch,
     * where loadCache reads them back if the list version matches.
     */
    private void saveCache() {
        log("saveDataToCache");
        SharedPreferences.Editor editor = prefs.edit();
        try {
            JSONObject mainObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            // Each element is a single semicolon-joined string, not a nested JSON object, and
            // restoreApp splits it back into fields.
            for(AppInfo app : apps)
                jsonArray.put(app.toString());
            mainObject.put("keyjsonarray", jsonArray);
            editor.putString("prefskeyappslist", mainObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.commit();
    }

    /**
     * Callback for when the dialog flow ends. It may run on the RAD thread (no promotion) or on
     * the UI thread (no app available, or the dialog was dismissed), so implementations must not
     * assume which thread calls them.
     */
    public abstract class RadDialogListener { public abstract void onClose(); }
    /**
     * Waits for the list on a new thread, then either falls through to the offer wall and listener
     * or builds and shows a dialog for the next picked app. When offerWall is true, every path
     * that ends without a market page opening calls activity.showOfferWall().
     */
    public void showRadDialog(final boolean offerWall, final RadDialogListener listener) {
        // Interrupting a previous waiting thread makes its Thread.sleep throw
        // InterruptedException, which the outer catch swallows, so only the newest request goes on
        // to show anything.
        if(radThread != null) { radThread.interrupt(); log("radThread already running"); }
        radThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int counter = 0;
                    // Wait until the ad list has been loaded
                    while(processing) {
                        Thread.sleep(500);
                        counter++;
                        log("processing rad... " + counter);
                    }

                    // With promotion off, the offer wall and onClose run directly on this
                    // background thread, not on the UI thread.
                    if(!doPromotion) {
                        log("promo = FALSE");
                        if(offerWall) activity.showOfferWall();
                        if(listener != null) {
                            log("call radDialogListener.onClose() from rad thread");
                            listener.onClose();
                        }
                        return;
                    }

                    // Views and Dialog must be created on the UI thread, so all dialog work is
                    // posted there.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if(dialog != null && dialog.isShowing()) {
                                log("radDialog dismiss");
                            } else {
                                dialog = new Dialog(new ContextThemeWrapper(activity, android.R.style.Theme_Dialog));
                                dialog.setContentView(R.layout.rad_dialog);
                                // Not cancelable by Back or an outside touch, so the only ways out
                                // are the two buttons or stop().
                                dialog.setCancelable(false);
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.getWindow().getAttributes().dimAmount = 0.6f;
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                // pickNextApp already adds the priority step to this app's
                                // counter, so each retry below also changes the rotation order.
                                radApp = pickNextApp();
                                if(radApp == null) {
                                    if(offerWall) activity.showOfferWall();
                                    if(listener != null) {
                                        log("call radDialogListener.onClose() from rad thread2");
                                        listener.onClose();
                                    }
                                    return;
                                }

                                // Avoid showing the same app as the banner
                                if(bannerApp != null) {
                                    // Caps the retries at the number of apps. Example: with only
                                    // one eligible app that equals the banner app, the loop breaks
                                    // after apps.size() tries and shows the duplicate anyway.
                                    int counter = 0;
                                    while(radApp.getPackageName().equals(bannerApp.getPackageName())) {
                                        if(counter == apps.size()) break;
                                        radApp = pickNextApp();
                                        counter++;
                                    }
                                }

                                ((TextView)dialog.findViewById(R.id.radDialogTitle)).setText(radApp.getName());
                                ((ImageView)dialog.findViewById(R.id.radDialogIcon)).setImageDrawable(radApp.getIconDrawable());
                                TextView tv_desc = dialog.findViewById(R.id.dialog_text);
                                tv_desc.setMovementMethod(new ScrollingMovementMethod());
                                tv_desc.setText(radApp.getDescription());
                                final ImageView iv_banner = dialog.findViewById(R.id.radDialogBanner);
                                iv_banner.setImageDrawable(radApp.getBannerDrawable());
                                iv_banner.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openMarket();
                                    }
                                });

                                // Shown before the dismiss listener is attached. This still works
                                // because the listener is only needed once a button cancels the
                                // dialog or stop() dismisses it.
                                dialog.show();
                                log("radDialog SHOWN");

                                // Dialog.cancel() and dismiss() both end up here, so onClose runs
                                // once for either button and for stop().
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        if(listener != null) {
                                            log("call radDialogListener.onClose() from rad onDismiss");
                                            listener.onClose();
                                        }
                                    }
                                });

                                Button btn_left = dialog.findViewById(R.id.button_dialog_left);
                                btn_left.setText("Not now");
                                btn_left.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // cancel triggers the dismiss listener above, so the
                                        // listener's onClose fires before the offer wall is
                                        // requested.
                                        dialog.cancel();
                                        radApp = null;
                                        if(offerWall) activity.showOfferWall();
                                    }
                                });

                                Button btn_right = dialog.findViewById(R.id.button_dialog_right);
                                btn_right.setText("Show me");
                                btn_right.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openMarket();
                                        dialog.cancel();
                                        radApp = null;
                                        if(offerWall) activity.showOfferWall();
                                    }
                                });
                            }
                        }

                        // Shared by the banner image click and the "Show me" button. It reads
                        // radApp when clicked, so it has to run before radApp is set to null.
                        private void openMarket() {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The market scheme only resolves if a store app is installed.
                                // When it doesn't, resolveActivity returns null and the offer wall
                                // is used instead.
                                intent.setData(Uri.parse("market://details?id=" + radApp.getPackageName()));
                                if(intent.resolveActivity(activity.getPackageManager()) != null) {
                                    activity.startActivity(intent);
                                    // Marking the app as shown makes pickNextApp skip it from now
                                    // on, and the flag is persisted by saveCache.
                                    radApp.setShown(true);
                                    log("app updated: " + radApp.getName());
                                } else { if(offerWall) activity.showOfferWall(); }
                            } catch(Exception ignored) { if(offerWall) activity.showOfferWall(); }
                        }
                    });
                } catch(Exception e) { e.printStackTrace(); }
            }
        }, "RADThread");
        radThread.start();
    }

    /**
     * Rotates promoted apps through the given ImageView every 45 seconds once the list is ready.
     * It is hidden on even launches and whenever pickNextApp runs out of eligible apps.
     */
    public void showBanner(final ImageView banner) {
        // The banner is only shown on every other launch
        if(launchCount % 2 == 0) {
            banner.setVisibility(View.GONE);
            return;
        }

        // Cancelling the old timer and interrupting the old waiting thread keeps repeated calls
        // from stacking several rotations onto the same view.
        if(bannerTimer != null) { bannerTimer.cancel(); log("timer interrupt"); }
        if(bannerThread != null) { bannerThread.interrupt(); log("bannerThread already running!"); }
        bannerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int counter = 0;
                    while(processing) {
                        Thread.sleep(100);
                        counter++;
                        log("processing banner... " + counter);
                    }

                    if(!doPromotion) {
                        log("promo = FALSE");
                        return;
                    }

                    // Timer runs its tasks on its own background thread, so each tick posts the
                    // view changes back to the UI thread.
                    bannerTimer = new Timer("BannerTimer");
                    bannerTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // After the first tick bannerApp is set, so later ticks try to
                                    // move to a different package. The first tick just takes
                                    // whatever pickNextApp returns.
                                    if(bannerApp != null) {
                                        AppInfo nextApp = pickNextApp();
                                        if(nextApp == null) {
                                            banner.setVisibility(View.GONE);
                                            bannerTimer.cancel();
                                            return;
                                        }

                                        // Same bounded retry as in the dialog: at most apps.size()
                                        // extra picks, and each one bumps a counter.
                                        int counter = 0;
                                        while(nextApp.getPackageName().equals(bannerApp.getPackageName())) {
                                            if(counter == apps.size()) break;
                                            nextApp = pickNextApp();
                                            counter++;
                                        }
                                        // The rotation keeps running even if the loop gave up and
                                        // nextApp is still the same package.
                                        bannerApp = nextApp;
                                    } else {
                                        bannerApp = pickNextApp();
                                        if(bannerApp == null) {
                                            banner.setVisibility(View.GONE);
                                            bannerTimer.cancel();
                                            return;
                                        }
                                    }

                                    log("bannerAppShown: " + bannerApp.getName());
                                    banner.setImageDrawable(bannerApp.getBannerDrawable());
                                    // The click handler reads bannerApp at click time, so it
                                    // always opens the app currently displayed, even after several
                                    // rotations.
                                    banner.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            try {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse("market://details?id=" + bannerApp.getPackageName()));
                                                if(intent.resolveActivity(activity.getPackageManager()) != null) {
                                                    activity.startActivity(intent);
                                                    // Once the store opens, the app is excluded from
                                                    // later picks by both the banner and the dialog.
                                                    bannerApp.setShown(true);
                                                } else activity.showOfferWall();
                                            } catch(Exception ignored) { activity.showOfferWall(); }
                                        }
                                    });
                                }
                            });
                        }
                    }, 1000, 45000);
                } catch(Exception e) { e.printStackTrace(); }
            }
        }, "BannerThread");
        bannerThread.start();
    }

    /**
     * Call when the host is closing. It dismisses the dialog, stops all workers, and then persists
     * the current app state.
     */
    public void stop() {
        // Clearing the flag first releases any thread still polling it, so an interrupted or late
        // thread leaves its wait loop.
        processing = false;

        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            radApp = null;
            log("radDialog dismiss");
        }

        if(radThread != null) { radThread.interrupt(); log("radThread interrupt"); }
        if(bannerTimer != null) { bannerTimer.cancel(); log("timer interrupt"); }
        if(bannerThread != null) { bannerThread.interrupt(); log("bannerThread interrupt"); }
        // doInBackground writes the new list version to preferences as soon as it reads the list
        // tag, before the apps are parsed. Resetting it to "-1" here keeps the partial list that
        // saveCache is about to store from ever being matched as a valid cache.
        if(xmlTask != null && xmlTask.getStatus() != AsyncTask.Status.FINISHED) { xmlTask.cancel(true); xmlTask = null; prefs.edit().putString("prefslistincrement", "-1").commit(); log("downloadXmlTask cancel"); }

        // Runs on every stop, so the counters and shown flags changed during this session are what
        // the next launch with the same list version starts from.
        saveCache();
    }

    /**
     * Chooses the eligible app with the lowest timesShown and then charges it its priority step.
     * Paused and already-opened apps are never returned, and null means none are eligible.
     */
    public AppInfo pickNextApp() {
        AppInfo bestApp = null;
        for(AppInfo app : apps) {
            // The priority string comes straight from the XML or the cache, so it is matched
            // literally and case-sensitively.
            if("paused".equals(app.getPriority())) continue;  //skip all paused apps
            log("getAppObject: " + app.getName() + " " + app.isShown());

            if(app.isShown()) {
                log("isAlreadyShown: " + app.getName());
                continue;
            }

            // A strict less-than means ties go to the app earlier in the list.
            if(bestApp == null) bestApp = app;
            else if(app.getTimesShown() < bestApp.getTimesShown()) bestApp = app;
        }

        if(bestApp == null) {
            log("NO APPS AVAILABLE!");
        } else {
            // Example: A ("normal", 0) and B ("high", 1). Pick A, and A becomes 2. Pick B (1 < 2),
            // and B becomes 2. Pick A (tie, earlier), and it becomes 4. Pick B, and it becomes 3.
            // Over time "high" is shown about twice as often. Any other priority value adds
            // nothing, so that app keeps winning.
            if("normal".equals(bestApp.getPriority())) bestApp.setTimesShown(bestApp.getTimesShown() + AppPriority.NORMAL.getValue());
            else if("high".equals(bestApp.getPriority())) bestApp.setTimesShown(bestApp.getTimesShown() + AppPriority.HIGH.getValue());
        }
        return bestApp;
    }

    /**
     * Network and parsing work for the list. Its result string only matters for logging, while
     * doPromotion, the processing flag and the apps field are the real outputs.
     */
    private class XmlFetchTask extends AsyncTask<String, Void, String> {
        private String listVersion = null;
        private String promotingPackages = null;
        private HttpURLConnection connection = null;
        private InputStream stream = null;

        /**
         * Runs off the UI thread. This matters because each parsed app's constructor also
         * downloads its icon and banner images synchronously.
         */
        protected String doInBackground(String... urls) {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

                try {
                    // Read and connect timeouts bound how long the dialog and banner threads keep
                    // polling when the server is slow.
                    connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                    connection.setReadTimeout(10000);
                    connection.setConnectTimeout(15000);
                    connection.addRequestProperty("Content-Type", "text/xml; charset=utf-8");
                    connection.connect();

                    stream = connection.getInputStream();
                } catch(Exception e) { log("Cannot establish a connection: " + e.getLocalizedMessage()); e.printStackTrace(); }

                // applyPromotion is still called through onPostExecute after this return, and it
                // clears processing again and leaves doPromotion false because promotingPackages
                // is still null.
                if(connection == null || stream == null) { log("Connection Error"); processing = false; return "Connection Error"; }
                parser.setInput(new InputStreamReader(stream));
                // Reads top-level events until an end tag, checking for cancellation between
                // events so stop() can cut the fetch short.
                while (parser.next() != XmlPullParser.END_TAG) {
                    // Clearing processing here releases waiting threads, since AsyncTask does not
                    // call onPostExecute for a cancelled task.
                    if(isCancelled()) {
                        log("doInBackground isCancelled BREAK");
                        processing = false;
                        try { if(stream != null) stream.close(); if(connection != null) connection.disconnect(); stream = null; connection = null; }
                        catch (IOException e) { e.printStackTrace(); }
                        break;
                    }

                    // Text, whitespace and end events between elements are ignored, and only start
                    // tags are dispatched.
                    if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                    String name = parser.getName();
                    if(name.equals("list")) {
                        // Attributes are read by position, not by name: the first is the list
                        // version and the second is the comma-separated promoting packages. The
                        // element must carry them in that order.
                        listVersion = parser.getAttributeValue(0);
                        promotingPackages = parser.getAttributeValue(1);
                        // Same list version as last time: use the cached apps if they can be restored
                        if(prefs.getString("prefslistincrement", "-1").equals(listVersion) && loadCache()) {
                            log("USING CACHE DATA");
                            stream.close(); connection.disconnect();
                            return "USING CACHE DATA";
                        }
                        // Stored before any app is parsed, so a later matching version reuses
                        // whatever saveCache wrote at the end of this session.
                        prefs.edit().putString("prefslistincrement", listVersion).commit();
                    }
                    else if(name.startsWith("app")) apps.add(parseApp(parser, name));
                }

                // Only reached when parsing completes or is cancelled. Parser or I/O exceptions
                // skip it and fall to "xml_error".
                if(stream != null) stream.close();
                if(connection != null) connection.disconnect();
                stream = null; connection = null;
                log("USING SERVER DATA");
                return "USING SERVER DATA";
            } catch(Exception e) { log("err: " + e.getLocalizedMessage()); e.printStackTrace(); }
            // Any exception during parsing lands here, and onPostExecute still runs with whatever
            // apps were added before the failure.
            return "xml_error";
        }

        @Override
        protected void onPostExecute(String result) { applyPromotion(result); }

        /**
         * Decides whether this app takes part in promotion and then releases the waiting threads.
         * The flag is cleared last, so doPromotion is already final when the pollers read it.
         */
        protected void applyPromotion(String result) {
            if(promotingPackages != null) {
                // Example: promotingPackages "a.b, c.d" splits into "a.b" and " c.d", and trimming
                // both sides lets either one match.
                String[] listOfPromotingApps = promotingPackages.split(",");
                for(String promo : listOfPromotingApps) {
                    log("listOfPromotingApps " + promo.trim());
                    if(activity.getApplicationContext().getPackageName().trim().equals(promo.trim())) {
                        doPromotion = true;
                        log("doPromotion = true");
                    }
                }
            } else log("promotingaps = null");
            // Set even when the fetch failed, so callers stop waiting and simply see doPromotion
            // false.
            processing = false;
            log("processing = false");
        }

        /**
         * Replaces apps with the cached entries and returns true only when a saved list string
         * exists and parses. Otherwise it leaves apps empty and returns false, so the caller goes
         * on with the server data.
         */
        private boolean loadCache() {
            log("loadDataFromCache");
            try {
                String jsonObjectsString = prefs.getString("prefskeyappslist", null);
                if(jsonObjectsString != null) {
                    JSONObject mainObject = new JSONObject(jsonObjectsString);
                    JSONArray jsonArray = mainObject.getJSONArray("keyjsonarray");
                    int jsonArrayLen = jsonArray.length();
                    // Cleared first so that cached entries never mix with apps already parsed in
                    // this run.
                    apps.clear();
                    for(int i = 0; i < jsonArrayLen; i++)
                        restoreApp((String)jsonArray.get(i));
                    return true;
                }
            } catch (JSONException e) { e.printStackTrace(); }
            // Reached when there is no saved string or the JSON is bad. Either way the list is
            // emptied before the server parse continues.
            apps.clear();
            return false;
        }

        /**
         * Splits one saved entry back into the ten fields written by AppInfo.toString, in the same
         * order. Name and description were URI-encoded when saved, so any semicolons inside them
         * cannot break the split.
         */
        private void restoreApp(String appInfoString) {
            String[] app = appInfoString.split(";");
            log("RESTORING: " + app[0] + " " + app[7]);
            // Fields 8 and 9 carry the Base64 icon and banner, so the AppInfo constructor decodes
            // them instead of downloading.
            apps.add(new AppInfo(Uri.decode(app[0]), app[1], app[2], app[3], Uri.decode(app[4]), app[5], app[6], app[7], app[8], app[9]));
        }

        /**
         * Reads one app element's known child tags into strings and builds a fresh AppInfo with a
         * zero counter and not-shown state. A tag that is absent stays null, and an empty tag
         * becomes "".
         */
        private AppInfo parseApp(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, "", tagName);
            String name = null,
                   banner = null,
                   icon = null,
                   pack = null,
                   desc = null,
                   priority = null;

            // Stops at this app element's own end tag, because each child is read or skipped
            // through its matching end tag.
            while(parser.next() != XmlPullParser.END_TAG) {
                if(parser.getEventType() != XmlPullParser.START_TAG) continue;
                String tag = parser.getName();
                if(tag.equals("name")) {
                    parser.require(XmlPullParser.START_TAG, "", "name");
                    name = "";
                    // Only a TEXT event carries content. For an empty element the next event is
                    // already the end tag, which the require below checks.
                    if(parser.next() == XmlPullParser.TEXT) {
                        name = parser.getText();
                        parser.nextTag();
                    }
                    parser.require(XmlPullParser.END_TAG, "", "name");
                } else if(tag.equals("banner")) {
                    parser.require(XmlPullParser.START_TAG, "", "banner");
                    banner = "";
                    if(parser.next() == XmlPullParser.TEXT) {
                        banner = parser.getText();
                        parser.nextTag();
                    }
                    parser.require(XmlPullParser.END_TAG, "", "banner");
                } else if(tag.equals("icon")) {
                    parser.require(XmlPullParser.START_TAG, "", "icon");
                    icon = "";
                    if(parser.next() == XmlPullParser.TEXT) {
                        icon = parser.getText();
                        parser.nextTag();
                    }
                    parser.require(XmlPullParser.END_TAG, "", "icon");
                } else if(tag.equals("package")) {
                    parser.require(XmlPullParser.START_TAG, "", "package");
                    pack = "";
                    if(parser.next() == XmlPullParser.TEXT) {
                        pack = parser.getText();
                        parser.nextTag();
                    }
                    parser.require(XmlPullParser.END_TAG, "", "package");
                } else if(tag.equals("description")) {
                    parser.require(XmlPullParser.START_TAG, "", "description");
                    desc = "";
                    if(parser.next() == XmlPullParser.TEXT) {
                        desc = parser.getText();
                        parser.nextTag();
                    }
                    parser.require(XmlPullParser.END_TAG, "", "description");
                } else if (tag.equals("priority")) {
                    parser.require(XmlPullParser.START_TAG, "", "priority");
                    priority = "";
                    if(parser.next() == XmlPullParser.TEXT) {
                        priority = parser.getText();
                        parser.nextTag();
                    }
                    parser.require(XmlPullParser.END_TAG, "", "priority");
                } else skipTag(parser);
            }
            log("CREATING NEW APP FROM LIST.XML: " + name);
            // Passing null for the last two arguments makes the constructor download the icon and
            // banner from their URLs.
            return new AppInfo(name, banner, icon, pack, desc, priority, "0", "false", null, null);
        }

        /**
         * Skips an unknown element and everything nested in it by counting depth. Example: for
         * <x><y/></x> starting at x, depth goes 1→2 at y's start, 2→1 at y's end and 1→0 at x's
         * end, which leaves the parser on x's end tag.
         */
        private void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
            if(parser.getEventType() != XmlPullParser.START_TAG) throw new IllegalStateException();
            int depth = 1;
            while(depth != 0) {
                switch(parser.next()) {
                    case XmlPullParser.END_TAG: depth--; break;
                    case XmlPullParser.START_TAG: depth++; break;
                }
            }
        }
    }

    /**
     * One promoted app: its list fields, its rotation state, and its images held both as Bitmaps
     * for display and as Base64 strings for the cache.
     */
    public class AppInfo implements Serializable {
        private String name,
                       bannerUrl,
                       iconUrl,
                       packageName,
                       description,
                       priority;
        /**
         * Running rotation cost that pickNextApp compares and increases.
         */
        private int timesShown = 0;
        private boolean shown = false;

        /**
         * PNG Base64 copies of the images that toString writes into the cache. They are null when
         * the image could not be obtained.
         */
        private String iconString = null,
                       bannerString = null;

        /**
         * Transient: these are rebuilt from the Base64 strings or the URLs, never serialised.
         */
        private transient Drawable bannerDrawable = null;
        private transient Bitmap bannerBitmap = null;
        private transient Drawable iconDrawable = null;
        private transient Bitmap iconBitmap = null;

        /**
         * All values arrive as strings so the same constructor serves both parseApp and
         * restoreApp. timesShown must be a decimal integer, and shown is true only for "true" in
         * any letter case.
         */
        public AppInfo(String name, String bannerUrl, String iconUrl, String packageName, String description, String priority, String timesShown, String shown, String icon, String banner) {
            this.name = name;
            this.bannerUrl = bannerUrl;
            this.iconUrl = iconUrl;
            this.packageName = packageName;
            this.description = description;
            this.priority = priority;
            // Integer.valueOf throws NumberFormatException on non-numeric text, and the caller's
            // catch then ends parsing of the list.
            this.timesShown = Integer.valueOf(timesShown);
            this.shown = Boolean.parseBoolean(shown);

            // Images come from the cached Base64 strings if present, else they are downloaded
            if(icon != null) {
                // Decoded and then re-encoded, so the stored string is always this class's own PNG
                // encoding of the bitmap.
                iconBitmap = decodeBitmap(icon);
                iconString = encodeBitmap(iconBitmap);
            } else {
                // A network call on the calling thread; it returns null on any failure.
                iconBitmap = downloadBitmap(iconUrl);
                iconString = encodeBitmap(iconBitmap);
            }

            if(banner != null) {
                bannerBitmap = decodeBitmap(banner);
                bannerString = encodeBitmap(bannerBitmap);
            } else {
                bannerBitmap = downloadBitmap(bannerUrl);
                bannerString = encodeBitmap(bannerBitmap);
            }

            log("NEW APP: " + name + " alreadyShown: " + this.shown);
        }
        
        @Override
        public String toString() {
            // Field order here must match the indexes in restoreApp. Base64 output contains no
            // semicolons, so the image strings cannot collide with the separator.
            return Uri.encode(name) + ";" + bannerUrl + ";" + iconUrl + ";" + packageName + ";" + Uri.encode(description) + ";" + priority + ";" + String.valueOf(timesShown) + ";" + String.valueOf(shown) + ";" + iconString + ";" + bannerString;
        }

        @Override
        public boolean equals(Object o) {
            // Two apps are equal when their package names match, and two null package names count
            // as equal.
            return o != null && o instanceof AppInfo && (getPackageName() == null ? ((AppInfo)o).getPackageName() == null : getPackageName().equals(((AppInfo)o).getPackageName()));
        }

        public String getName() { return name; }

        /**
         * Builds a new BitmapDrawable on every call, so the dialog and the banner never share one
         * drawable instance.
         */
        public Drawable getBannerDrawable() { bannerDrawable = new BitmapDrawable(activity.getResources(), bannerBitmap); return bannerDrawable; }

        public Drawable getIconDrawable() { iconDrawable = new BitmapDrawable(activity.getResources(), iconBitmap); return iconDrawable; }

        public String getPackageName() { return packageName; }
        public String getDescription() { return description; }
        public String getPriority() { return priority; }

        public int getTimesShown() { return timesShown; }
        public void setTimesShown(int timesShown) { this.timesShown = timesShown; }

        public void setShown(boolean isShown) { shown = isShown; }
        public boolean isShown() { return shown; }

        /**
         * Returns null when the URL is invalid, the connection fails, or the response cannot be
         * decoded as an image.
         */
        private Bitmap downloadBitmap(String stringUrl) {
            Bitmap bitmap = null;
            try {
                log("DOWNLOADING FROM URL: " + stringUrl);
                HttpURLConnection connection = (HttpURLConnection)(new URL(stringUrl)).openConnection();
                connection.setRequestProperty("User-agent", "Mozilla/4.0");
                connection.connect();

                InputStream input = connection.getInputStream();
                // BitmapFactory returns null for data it cannot decode, so a non-image response
                // also yields null.
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
            } catch(Exception e) { e.printStackTrace(); log("No Internet: " + e.getLocalizedMessage()); }
            return bitmap;
        }

        /**
         * Returns null for a missing bitmap so that toString writes the same absence into the
         * cache.
         */
        private String encodeBitmap(Bitmap b) {
            if(b == null) return null;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so Android ignores the quality value of 90 for this format.
            b.compress(Bitmap.CompressFormat.PNG, 90, stream);
            return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
        }

        private Bitmap decodeBitmap(String base64) {
            // Expects a string produced by encodeBitmap. If the bytes are not an image,
            // BitmapFactory yields a null bitmap.
            byte[] decode = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decode, 0, decode.length);
        }
    }
}
