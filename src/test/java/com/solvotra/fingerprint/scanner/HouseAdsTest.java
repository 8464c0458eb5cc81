/*
 * Robolectric tests of the in-house promotion: the fetched app list, the dialog and banner
 * MainActivity shows, the order HouseAdsManager picks apps in, its cache, and how it copes with
 * broken lists. Before each test a temporary copy of stubs/houseads is served by HouseAdsServer,
 * run as a separate java process. http.proxyPort is pointed at the port that process prints, so
 * the app's list and image requests reach that copy. Tests change what is served by editing the
 * list file rd0o in the copy. Fetches run on AsyncTask's serial executor and reach the UI through
 * the main looper, so each fetch is followed by awaitFetch and, for images and timers, by polling
 * with until.
 */
package com.solvotra.fingerprint.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HouseAdsTest {
	private Path folder;
	private Process server;
	/** The build's proxy port, a closed one, which the app's HTTP gets back after each test. */
	private final String closedPort = System.getProperty("http.proxyPort");
	/**
	 * Every activity that start() launched; stopServer destroys them all, so a test that destroys
	 * one early must also remove it from here.
	 */
	private final List<ActivityController<MainActivity>> started = new ArrayList<>();

	/** Starts the list-server stand-in on a copy of its folder and points the build's proxy at it. */
	@Before
	public void startServer() throws Exception {
		folder = Files.createTempDirectory("houseads");
		// The relative path needs the project root as the working directory; anywhere else
		// listFiles returns null and the loop throws.
		for (File file : new File("stubs/houseads").listFiles()) {
			Files.copy(file.toPath(), folder.resolve(file.getName()));
		}
		// Runs the server's source file directly with this JVM's own java launcher and passes the
		// copy as its folder; stderr is merged so that a startup failure also comes through the
		// one stream read below.
		server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/houseads/HouseAdsServer.java", folder.toString()).redirectErrorStream(true).start();
		// Blocks until the server's first line, "port N", and keeps N: "port 41234" splits into
		// two words and gives "41234".
		String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().split(" ")[1];
		System.setProperty("http.proxyPort", port);
	}

	/** Starts MainActivity; the test's end destroys it, so that its ad threads stop with the test. */
	private MainActivity start() {
		started.add(Robolectric.buildActivity(MainActivity.class).setup());
		return started.get(started.size() - 1).get();
	}

	@After
	public void stopServer() {
		for (ActivityController<MainActivity> controller : started) {
			controller.pause().stop().destroy();
		}
		server.destroy();
		System.setProperty("http.proxyPort", closedPort);
	}

	/**
	 * Replaces every occurrence of from with to; when from is absent, the file is rewritten
	 * unchanged, so a mistyped pattern changes nothing and raises no error.
	 */
	private void editList(String from, String to) throws Exception {
		Path list = folder.resolve("rd0o");
		Files.write(list, new String(Files.readAllBytes(list), "UTF-8").replace(from, to).getBytes("UTF-8"));
	}

	/** Waits for the list fetches: the fetch task runs on AsyncTask's serial executor. */
	private static void awaitFetch() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks one at a time in order, so this countdown runs only after
		// every fetch queued before it has finished; a fetch queued later is not awaited.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(30, TimeUnit.SECONDS));
		// The fetch posts its results to the main looper, which Robolectric runs only when it is
		// idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background threads and timers post to the main looper until the condition holds. */
	static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
		// Checks every 50 ms and idles the looper in between, so 10000 ms allows at most 200
		// rounds. The last check is returned: false means a timeout, and the caller must assert
		// the result.
		for (long waited = 0; waited < millis && !condition.getAsBoolean(); waited += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.getAsBoolean();
	}

	private static boolean dialogShown() {
		return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
	}

	private static int width(ImageView image) {
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
	}

	private static List<String> pick(HouseAdsManager manager, int times) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < times; i++) {
			HouseAdsManager.AppInfo app = manager.pickNextApp();
			// A pick that found nothing is kept as null, so the list is always times entries long.
			names.add(app == null ? null : app.getName());
		}
		return names;
	}

	@Test
	public void fetchShowsBannerAndDialog() throws Exception {
		MainActivity activity = start();
		// Registers a handler for market links, so that the banner click below starts a store
		// intent the test can read.
		ScannerScreenTest.installStore(activity);
		awaitFetch();
		ImageView banner = activity.findViewById(R.id.inhouseBanner);
		// The dialog and the banner image both load in the background, so the test polls for both.
		assertTrue(until(() -> dialogShown() && banner.getDrawable() != null, 10000));

		// The dialog's app came first; the banner, on this odd launch, shows the next one.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Puzzle Box", ((TextView) dialog.findViewById(R.id.radDialogTitle)).getText().toString());
		assertEquals("Slide the tiles back into place.", ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString());
		assertEquals(48, width(dialog.findViewById(R.id.radDialogIcon)));
		assertEquals(320, width(dialog.findViewById(R.id.radDialogBanner)));
		dialog.findViewById(R.id.button_dialog_left).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(320, width(banner));
		banner.performClick();
		assertEquals("market://details?id=com.example.pockettorch", shadowOf(activity).getNextStartedActivity().getDataString());
		// Destroys the first launch now and drops it from started, so stopServer does not destroy
		// it a second time.
		started.remove(0).pause().stop().destroy();

		// Even launch: no banner; the saved list offers the app not yet shown in the store.
		activity = start();
		awaitFetch();
		assertEquals(View.GONE, activity.findViewById(R.id.inhouseBanner).getVisibility());
		assertTrue(until(HouseAdsTest::dialogShown, 10000));
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("Puzzle Box", ((TextView) dialog.findViewById(R.id.radDialogTitle)).getText().toString());
		dialog.findViewById(R.id.button_dialog_right).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("market://details?id=com.example.puzzlebox", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void picksLeastShownAppAndSkipsPausedAndShown() throws Exception {
		HouseAdsManager manager = new HouseAdsManager(start(), "rd0o");
		awaitFetch();
		// A high-priority app counts one a pick, a normal one two, so it is picked twice as often.
		assertEquals(List.of("Puzzle Box", "Pocket Torch", "Pocket Torch", "Puzzle Box", "Pocket Torch", "Pocket Torch"),
				pick(manager, 6));
		// The seventh pick, Puzzle Box again, is marked shown and is left out from then on. The
		// list's paused app is never picked, so once Pocket Torch is shown too, nothing is left
		// and the pick gives null.
		manager.pickNextApp().setShown(true);
		assertEquals(List.of("Pocket Torch", "Pocket Torch"), pick(manager, 2));
		manager.pickNextApp().setShown(true);
		assertNull(manager.pickNextApp());
	}

	@Test
	public void cacheIsUsedWhileTheListVersionStays() throws Exception {
		MainActivity activity = start();
		HouseAdsManager first = new HouseAdsManager(activity, "rd0o");
		awaitFetch();
		// Marks the first pick, Puzzle Box, as shown; the next manager still skips it, so the flag
		// outlives this manager.
		first.pickNextApp().setShown(true);
		first.stop();

		HouseAdsManager cached = new HouseAdsManager(activity, "rd0o");
		awaitFetch();
		assertEquals(List.of("Pocket Torch", "Pocket Torch"), pick(cached, 2));

		// A new version number makes the next manager use the fetched list instead of the cache,
		// and Puzzle Box is offered again.
		editList("version=\"1\"", "version=\"2\"");
		HouseAdsManager fresh = new HouseAdsManager(activity, "rd0o");
		awaitFetch();
		assertEquals("Puzzle Box", fresh.pickNextApp().getName());
	}

	@Test
	public void faultyListEntriesNeitherCrashNorHang() throws Exception {
		// An app without a priority, an icon that is not found, and a semicolon in a description.
		editList("<priority>paused</priority>", "");
		editList("Count sheep until", "Count sheep; until");
		Files.delete(folder.resolve("icon_torch.png"));
		MainActivity activity = start();
		HouseAdsManager first = new HouseAdsManager(activity, "rd0o");
		awaitFetch();
		assertEquals(List.of("Puzzle Box", "Pocket Torch", "Sleepy Sheep"), pick(first, 3));
		first.stop();
		HouseAdsManager cached = new HouseAdsManager(activity, "rd0o");
		awaitFetch();
		// The second manager reads the cache, so the semicolon has to survive being saved and read
		// back.
		assertEquals("Count sheep; until you fall asleep.", cached.pickNextApp().getDescription());

		// A list tag without its second attribute still ends the wait for the list.
		editList(" promoting=\"com.example.puzzlebox,com.solvotra.fingerprint.scanner\"", "");
		CountDownLatch closed = new CountDownLatch(1);
		HouseAdsManager unreadable = new HouseAdsManager(activity, "rd0o");
		unreadable.showRadDialog(false, unreadable.new RadDialogListener() {
			@Override
			public void onClose() {
				closed.countDown();
			}
		});
		awaitFetch();
		assertTrue(closed.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void noPromotionWhenNotListedOrServerDown() throws Exception {
		editList(",com.solvotra.fingerprint.scanner", "");
		// The first round runs with the server up but this app not listed; the second runs with
		// the server killed.
		for (int attempt = 0; attempt < 2; attempt++) {
			MainActivity activity = start();
			awaitFetch();
			assertFalse(until(() -> dialogShown() || ((ImageView) activity.findViewById(R.id.inhouseBanner)).getDrawable() != null, 2000));
			assertFalse(activity.isFinishing());
			// destroyForcibly and waitFor ensure that no server answers in the next round; the
			// later destroy in stopServer then meets a process that has already ended.
			server.destroyForcibly().waitFor();
			// An odd launch again, so that the banner would show.
			PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
		}
	}
}
