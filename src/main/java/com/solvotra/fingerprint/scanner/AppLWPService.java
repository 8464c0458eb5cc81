/*
 * Draws the fingerprint_white drawable, unscaled, at the top-left corner of a live wallpaper. The
 * engine redraws synchronously whenever the surface changes size or format and whenever the
 * wallpaper becomes visible. Pending callbacks for the draw runnable are removed when the
 * wallpaper is hidden, when its surface is destroyed and when the engine is destroyed.
 */
package com.solvotra.fingerprint.scanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class AppLWPService extends WallpaperService {
	@Override
	public Engine onCreateEngine() {
		return new FingerprintEngine();
	}

	private class FingerprintEngine extends Engine {
		private final Handler handler = new Handler();
		private final Runnable drawRunnable = new Runnable() {
			@Override
			public void run() {
				drawFingerprint();
			}
		};

		private FingerprintEngine() {
		}

		/**
		 * Decodes the bitmap from resources on each call and draws it at (0,0). lockCanvas can
		 * return null when the surface is not ready, and then nothing is drawn. The finally block
		 * posts the canvas only after a successful lock, even if decoding or drawing throws, so
		 * the surface is not left locked.
		 */
		private void drawFingerprint() {
			SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {

					Paint p = new Paint();
					Bitmap bmp = BitmapFactory.decodeResource(getResources(),
							R.drawable.fingerprint_white);
					c.drawBitmap(bmp, 0, 0, p);
				}
			} finally {
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}
			handler.removeCallbacks(drawRunnable);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible)
				drawFingerprint();
			else
				handler.removeCallbacks(drawRunnable);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			drawFingerprint();
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			handler.removeCallbacks(drawRunnable);
		}
		@Override
		public void onDestroy() {
			super.onDestroy();
			handler.removeCallbacks(drawRunnable);
		}
	}
	
}
