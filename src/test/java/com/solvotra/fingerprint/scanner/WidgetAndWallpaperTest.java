/*
 * Checks the app widget and the live wallpaper through their manifest entries. The widget part
 * binds id 7 to the provider, sends the update broadcast so that onUpdate runs, and clicks the
 * button of the views it made. The wallpaper part finds the service by the wallpaper interface,
 * starts it by its registered class name, and drives its engine by hand.
 */
package com.solvotra.fingerprint.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Canvas;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetAndWallpaperTest {
	@Test
	public void widgetClickOpensScanner() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName provider = new ComponentName(app, AppWidget.class);
		assertEquals(R.xml.widget_info, app.getPackageManager()
				.getReceiverInfo(provider, PackageManager.GET_META_DATA).metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Only bound ids get views, and the update broadcast must name the same id.
		widgets.bindAppWidgetId(7, provider);

		// The system's update broadcast reaches onUpdate, which binds the button.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setPackage(app.getPackageName()).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {7}));
		shadowOf(Looper.getMainLooper()).idle();

		widgets.getViewFor(7).findViewById(R.id.widget_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		// The mask ignores other flags: the new-task flag must be set, and others may be set too.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void wallpaperDrawsWhiteFingerprint() throws Exception {
		ServiceInfo registered = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA)
				.get(0).serviceInfo;
		assertEquals(Manifest.permission.BIND_WALLPAPER, registered.permission);
		assertEquals(R.xml.wallpaper, registered.metaData.getInt(WallpaperService.SERVICE_META_DATA));
		WallpaperService service = (WallpaperService) Robolectric
				.setupService((Class<? extends Service>) Class.forName(registered.name));
		WallpaperService.Engine engine = service.onCreateEngine();
		Surface surface = engine.getSurfaceHolder().getSurface();

		// No canvas before the host allows drawing: nothing is drawn.
		engine.onVisibilityChanged(true);
		// The shadow surface's private canvas field stays null until a canvas is locked from the
		// surface.
		assertNull(ReflectionHelpers.getField(shadowOf(surface), "canvas"));

		// The host's part once the surface exists.
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		String fingerprint = "Bitmap for resource:com.solvotra.fingerprint.scanner:drawable/fingerprint_white";
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 480, 800);
		Canvas changed = ReflectionHelpers.getField(shadowOf(surface), "canvas");
		// The shadow canvas describes each drawn bitmap by its resource, one line per draw, so
		// after one more visibility change the same canvas holds two lines.
		assertEquals(fingerprint, shadowOf(changed).getDescription());
		engine.onVisibilityChanged(true);
		assertEquals(fingerprint + "\n" + fingerprint, shadowOf(changed).getDescription());
	}
}
