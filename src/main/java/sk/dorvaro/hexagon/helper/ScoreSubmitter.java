/*
 * Posts the result of the level just won to the level server as a form-style body. The result is
 * read on the calling thread, and the network exchange runs on a new background thread.
 */
package sk.dorvaro.hexagon.helper;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import sk.dorvaro.hexagon.FrozenBubble;
import sk.dorvaro.hexagon.game.LevelManager;
import sk.dorvaro.hexagon.highscores.HighScore;
import sk.dorvaro.hexagon.highscores.HighscoreManager;

/**
 * Sends the result of the level just won to the leaderboard of the level server.
 */
public class ScoreSubmitter {

	/**
	 * Reads the result now and posts it off the main thread. The level is the won level's number,
	 * counted from 1. A failure is only logged.
	 */
	public static void submit() {
		// Read here rather than inside the thread, so the values are the ones current when submit
		// is called. For one shot in 0 seconds on theme 1, level 1, the body is
		// theme=1&level=1&shots=1&seconds=0&score=875.
		HighScore score = HighscoreManager.getCurrent();
		final String result = "theme=" + FrozenBubble.theme + "&level=" + LevelManager.getCurrentLevel()
				+ "&shots=" + score.getShots() + "&seconds=" + score.getTime() + "&score=" + score.getScore();
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(Constants.LEVEL_SERVER + "/scores").openConnection();
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);
					// Enables the request body. The getResponseCode call below completes the
					// exchange before the connection is released.
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					OutputStream out = connection.getOutputStream();
					out.write(result.getBytes("UTF-8"));
					out.close();
					Log.i("ScoreSubmitter", "score sent, answer " + connection.getResponseCode());
					connection.disconnect();
				} catch (IOException e) {
					Log.w("ScoreSubmitter", "score not sent", e);
				}
			}
		}.start();
	}
}
