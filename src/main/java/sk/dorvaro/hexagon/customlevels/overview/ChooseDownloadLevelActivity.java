/*
 * Fetches the level pack over HTTP on a background thread, hands the text back to the UI thread,
 * and shows its levels in a ChooseDownloadLevelView that stays hidden until then. A tap on a
 * level, reported through onLevelSelected, writes the pack to the file that LevelManager reads,
 * stores its header and level count in the default preferences and the starting level in the
 * game's preferences, then closes. pack, header and levelCount are only set by showPack, which
 * runs before the view is shown and made clickable.
 */
package sk.dorvaro.hexagon.customlevels.overview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import sk.dorvaro.flowerbuster.R;
import sk.dorvaro.hexagon.FrozenBubble;
import sk.dorvaro.hexagon.customlevels.LevelManager;
import sk.dorvaro.hexagon.customlevels.view.ChooseDownloadLevelView;
import sk.dorvaro.hexagon.helper.Constants;

/**
 * Downloads the level pack from the level server and shows its levels. The level chosen installs
 * the pack, to be played from that level.
 */
public class ChooseDownloadLevelActivity extends Activity {
	private ChooseDownloadLevelView levelView;
	private String pack;
	private String[] header;
	private int levelCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.download_levels);
		levelView = (ChooseDownloadLevelView) findViewById(R.id.download_view);
		// The view stays hidden until it has levels, as it complains of missing data when drawn.
		levelView.setVisibility(View.INVISIBLE);
		new Thread() {
			@Override
			public void run() {
				String text = null;
				try {
					text = download();
				} catch (IOException e) {
					Log.w("ChooseDownloadLevel", "level pack not downloaded", e);
				}
				final String downloaded = text;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showPack(downloaded);
					}
				});
			}
		}.start();
	}

	/**
	 * Runs off the UI thread; the connect and read waits are each capped at 5000 ms, and an HTTP
	 * error surfaces as an IOException from getInputStream.
	 */
	private static String download() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(Constants.LEVEL_SERVER + "/pack").openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		String text = LevelManager.readText(connection.getInputStream());
		connection.disconnect();
		// Carriage returns are dropped so that header lines split on "\n" carry none.
		return text.replace("\r", "");
	}

	/**
	 * Shows the pack's levels, or says what is wrong and closes when there is no pack or no level
	 * in it.
	 */
	private void showPack(String text) {
		byte[] cells = text == null ? new byte[0] : LevelManager.getCells(text);
		if (cells.length == 0) {
			Toast.makeText(this, text == null ? R.string.download_failed : R.string.bC, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		pack = text;
		// Each level is padded to 75 cells, so 225 bytes give 3 levels.
		levelCount = cells.length / LevelManager.CELLS_PER_LEVEL;
		// Non-empty cells imply the text has more than three lines, so header always holds
		// header[0] to header[2].
		header = text.split("\n", 4);
		((TextView) findViewById(R.id.pack_name)).setText(getString(R.string.bE, header[0], header[1]));
		levelView.setLevelData(cells);
		levelView.setClickable(true);
		levelView.setVisibility(View.VISIBLE);
	}

	/**
	 * Installs the pack, to be played from the given level (counted from 1), and closes.
	 */
	public void onLevelSelected(int level) {
		try {
			FileOutputStream out = openFileOutput(LevelManager.PACK_FILE, MODE_PRIVATE);
			out.write(pack.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			Log.e("ChooseDownloadLevel", "level pack not installed", e);
			Toast.makeText(this, R.string.N, Toast.LENGTH_LONG).show();
			return;
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("custom.packname", header[0]);
		editor.putString("custom.author", header[1]);
		editor.putString("custom.date", header[2]);
		editor.putInt("custom.levels", levelCount);
		// A game saved from the pack installed before must not come back over this one.
		editor.putBoolean("999theme_saved", false);
		editor.commit();
		// The level counted from 1 is stored counted from 0: choosing level 1 stores 0.
		getSharedPreferences(FrozenBubble.PREFS_NAME, MODE_PRIVATE).edit().putInt("levelCustom", level - 1).commit();
		finish();
	}
}
