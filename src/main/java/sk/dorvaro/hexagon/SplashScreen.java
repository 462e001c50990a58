/*
 * Shows a splash layout and, once that layout has been measured, pre-scales the game's bitmaps to
 * the screen and caches them in internal storage before opening the menu. onCreate posts a
 * runnable that reads the content size and the status bar offset and passes them to
 * sendDimensions, which packs them into a message for the handler. The handler accepts only the
 * first such message and starts a worker thread. The worker runs prepareImages twice, once with
 * the status offset added to the height and once without, then starts the menu and finishes.
 */
package sk.dorvaro.hexagon;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.flurry.android.FlurryAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import sk.dorvaro.flowerbuster.R;
import sk.dorvaro.hexagon.helper.Constants;

public class SplashScreen extends Activity {
	private static final int MESSAGE_SPLASH_SIZE = 300;
	
	private final static String KEY_WIDTH = "width";
	private final static String KEY_HEIGHT = "height";
	private final static String KEY_STATUS = "status";

	/**
	 * Base file names, paired by index with imageResIds; both arrays must keep the same length and
	 * order, since prepareImages decodes imageResIds[i] for imageNames[i].
	 */
	public static final String[] imageNames = new String[] {
		"mBackground_tech",
		"mBubbles-0",
		"mBubbles-1",
		"mBubbles-2",
		"mBubbles-3",
		"mBubbles-4",
		"mBubbles-5",
		"mBubbles-6",
		"mBubbles-7",
		"mBubblesBlind-0",
		"mBubblesBlind-1",
		"mBubblesBlind-2",
		"mBubblesBlind-3",
		"mBubblesBlind-4",
		"mBubblesBlind-5",
		"mBubblesBlind-6",
		"mBubblesBlind-7",
		"mFrozenBubble-",
		"mTargetedBubbles-0",
		"mTargetedBubbles-1",
		"mTargetedBubbles-2",
		"mTargetedBubbles-3",
		"mTargetedBubbles-4",
		"mTargetedBubbles-5",
		"mBubbleBlink-",
		"mGameLost",
		"mFontImage",
		"mPause",
		"mPlay",
		"mSkip"
	};

	public static final int[] imageResIds = new int[] {
    	R.drawable.aJ,
    	R.drawable.aR,
    	R.drawable.aS,
    	R.drawable.aT,
    	R.drawable.aU,
    	R.drawable.aV,
    	R.drawable.aW,
    	R.drawable.aX,
    	R.drawable.aY,
    	R.drawable.ba,
    	R.drawable.bb,
    	R.drawable.bc,
    	R.drawable.bd,
    	R.drawable.be,
    	R.drawable.bf,
    	R.drawable.bg,
    	R.drawable.bh,
    	R.drawable.bP,
    	R.drawable.bJ,
    	R.drawable.bK,
    	R.drawable.bL,
    	R.drawable.bM,
    	R.drawable.bN,
    	R.drawable.bO,
    	R.drawable.aZ,
    	R.drawable.bT,
		R.drawable.bi,
		R.drawable.ch,
		R.drawable.ci,
		R.drawable.ck
	};

	/**
	 * Set by the handler; holds the single thread that builds the cache.
	 */
	private Thread workerThread;
	
	private Handler handler = new Handler() {
		// Stays true after the first size message, so a later message cannot start a second
		// worker.
		boolean handled = false; 
		
		@Override
		public void handleMessage(Message msg) {
			if (handled) {
				return;
			}
			switch (msg.what) {
				case SplashScreen.MESSAGE_SPLASH_SIZE:
					handled = true;
					final int width = msg.getData().getInt(SplashScreen.KEY_WIDTH);
					final int height = msg.getData().getInt(SplashScreen.KEY_HEIGHT);
					final int status = msg.getData().getInt(SplashScreen.KEY_STATUS);
					workerThread = new Thread() {
						@Override
						public void run() {
							// The non-.stat pass uses the content height plus the status offset;
							// the .stat pass uses the measured content height alone.
							prepareImages(false, width, height, status);
							System.gc();
							prepareImages(true, width, height, status);
							// Runs only after both passes are done; finish() then closes the
							// splash so that going back from the menu does not return to it.
							final Intent i = new Intent("sk.dorvaro.flowerbuster.MENU");
							startActivity(i);
							finish();
						}
					};
					workerThread.start();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);        
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.aq);
		new FlurryAgent.Builder().build(this, "YOUR_FLURRY_API_KEY");
		// Once the layout is measured, its size and the status bar's height start the caching.
		final View content = findViewById(android.R.id.content);
		content.post(new Runnable() {
			@Override
			public void run() {
				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				sendDimensions(content.getWidth(), content.getHeight(), frame.top);
			}
		});
	}

	@Override
	protected void onStart() {
	  super.onStart();
	  FlurryAgent.onStartSession(this);
	}
	
	/**
	 * stat selects the .stat file names and also leaves height as measured instead of adding the
	 * status offset.
	 */
	private void prepareImages(boolean stat, int width, int height, int status) {
		if(!stat) {
			height += status;
		}
		double spriteZoom;
		// by the height on a screen at least as wide as 2:3, else by the width, so the sprites fit
		spriteZoom = (width * 960 >= height * 640) ? height*1.0/960 : width*1.0/640;
        final Resources res = getResources();
        
		try {
			// Empties the external app directory on every pass, and the media broadcast is sent
			// only if there were files to delete. A null listing throws inside the try and is only
			// logged, so caching still goes ahead.
			String[] files = Constants.EXTERNAL_APP_DIR.list();
			if (files.length > 0) {
				for (String file : files) {
					new File(Constants.EXTERNAL_APP_DIR, file).delete();
					Log.i("SplashScreen", "deleted: " + file);
				}
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
						Uri.parse("file://" + Environment.getExternalStorageDirectory())));
			}
		} catch (Exception e) {
			Log.e("SplashScreen", "error during delete!", e);
		}

		BitmapFactory.Options o = new BitmapFactory.Options();
		// Decodes at the resource's stored pixel size, so spriteZoom alone decides the output
		// size.
		o.inScaled = false;

		File outputDir = this.getFilesDir();
		String imageFileName;
		for (int i = 0; i < imageNames.length; i++) {
			if(stat)
				imageFileName = imageNames[i] + ".stat.jpg";
			else
				imageFileName = imageNames[i] + ".jpg";
			String pngImage = stat ? imageNames[i] + ".stat.png" : imageNames[i] + ".png";

			File outputFile = new File(outputDir, imageFileName);
			File outputFile2 = new File(outputDir, pngImage);

			// A file with either extension counts as cached, so an image made earlier for another
			// screen size is kept unchanged.
			if (!outputFile.exists() && !outputFile2.exists()) {
				Log.i("creating image", "creating image : " + imageFileName);
				Bitmap image = BitmapFactory.decodeResource(res,
						imageResIds[i], o);
				boolean jpeg = false;
				// outMimeType is filled by the decode above: JPEG sources are saved as .jpg at
				// quality 85, and any other type is redirected to the .png file.
				if (o.outMimeType.contains("jpeg")) {
					jpeg = true;
				} else {
					outputFile = outputFile2;
				}

				Bitmap resized = Bitmap.createScaledBitmap(image,
						(int) (image.getWidth() * spriteZoom),
						(int) (image.getHeight() * spriteZoom), true);

				try {
					outputFile.createNewFile();
					FileOutputStream fos = new FileOutputStream(outputFile);
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					try {
						if (jpeg) {
							resized.compress(Bitmap.CompressFormat.JPEG, 85, bos);
						} else {
							resized.compress(Bitmap.CompressFormat.PNG, 100, bos);
						}
						bos.flush();
					} finally {
						bos.close();
					}
				} catch (Exception e) {
					Log.e(SplashScreen.class.getSimpleName(),
							"bitmap could not be converted", e);
					// A part-written file would pass the exists check above on the next start.
					outputFile.delete();
				}
				// Both bitmaps are freed before the next image is loaded, which keeps memory use
				// to roughly one source and one scaled copy at a time.
				image.recycle();
				resized.recycle();

				System.gc();
			}
		}
	}
	
	/**
	 * The handler was created along with the activity on the main thread, so the message is
	 * handled there whichever thread calls this method.
	 */
	public final void sendDimensions(int width, int height, int status) {
		final Message splash_size = Message.obtain();
		splash_size.what = MESSAGE_SPLASH_SIZE;
		final Bundle b = new Bundle();
		b.putInt(KEY_WIDTH, width);
		b.putInt(KEY_HEIGHT, height);
		b.putInt(KEY_STATUS, status);
		splash_size.setData(b);
		handler.sendMessage(splash_size);
	}
	
	@Override
	protected void onStop() {
	  super.onStop();
	  FlurryAgent.onEndSession(this);
	}
}
