/*
 * Decides after a level whether the player has earned an achievement and records it in the default
 * shared preferences, so each achievement is reported as new only once. There is one preference
 * flag per theme and one flag shared by all themes for the high score.
 */
package sk.dorvaro.hexagon.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import sk.dorvaro.hexagon.highscores.HighScore;

/**
 * Achievements are earned once each and remembered in the default preferences.
 */
public class Achievements {
	/**
	 * Compared with >=, so a score of exactly 800 earns the achievement and 799 does not.
	 */
	public static final int HIGH_SCORE = 800;

	/**
	 * theme is -999 while the theme is not finished. Returns true when this call earns an
	 * achievement that was not earned before: finishing the theme, or a level scored HIGH_SCORE or
	 * more.
	 */
	public static boolean checkAchievements(Context context, HighScore score, int theme) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		boolean earned = false;
		if (theme != -999 && !prefs.getBoolean("achievement.theme" + theme, false)) {
			editor.putBoolean("achievement.theme" + theme, true);
			earned = true;
		}
		if (score.getScore() >= HIGH_SCORE && !prefs.getBoolean("achievement.score", false)) {
			editor.putBoolean("achievement.score", true);
			earned = true;
		}
		editor.commit();
		return earned;
	}
}
