/*
 * Holds shared static values and two helpers: the theme names, the external folder, the level
 * server's base, the built-in level table and a one-button message dialog.
 */
package sk.dorvaro.hexagon.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;

import java.io.File;

import sk.dorvaro.flowerbuster.R;

public class Constants {
	/**
	 * One name a theme, indexed by theme number. The menu counts saved games over these.
	 */
	public static String[] backgroundNames = new String[] { "classic", "tech" };

	/**
	 * The app's folder on external storage. The splash screen empties it.
	 */
	public static File EXTERNAL_APP_DIR = new File(Environment.getExternalStorageDirectory(), "hexagon");

	/**
	 * The level server: level packs and the leaderboard. It points at this machine, where the
	 * stand-in in stubs/ runs.
	 */
	public static final String LEVEL_SERVER = "http://localhost:8765";

	/**
	 * The built-in levels, 75 cells a level in rows of 8 and 7 cells: '0' to '7' a colour, '-'
	 * empty. The spaces between rows are only for reading and are dropped.
	 */
	private static final String LEVELS =
			"33333333 2222222 11111111 0000000 -------- ------- -------- ------- -------- -------"
			+ "00112233 0112233 44556677 4556677 -------- ------- -------- ------- -------- -------"
			+ "01230123 1230123 23012301 3012301 -------- ------- -------- ------- -------- -------"
			+ "44444444 4333334 43222234 4322234 43333334 4444444 -------- ------- -------- -------"
			+ "00112233 1-2-3-0 44556677 5-6-7-4 00112233 ------- -------- ------- -------- -------"
			+ "55555555 5666665 56777765 5677765 56666665 5555555 -------- ------- -------- -------"
			+ "01234567 7654321 01234567 7654321 01234567 ------- -------- ------- -------- -------"
			+ "22332233 2332233 33223322 3223322 44444444 ------- -------- ------- -------- -------"
			+ "66665555 6665555 44447777 4447777 11110000 1110000 -------- ------- -------- -------"
			+ "12121212 2121212 34343434 4343434 56565656 6565656 -------- ------- -------- -------"
			+ "77777777 0000000 11111111 2222222 33333333 4444444 55555555 ------- -------- -------"
			+ "01234567 1234567 23456701 3456701 45670123 5670123 67012345 ------- -------- -------";

	/**
	 * The raw level table of a theme. Every theme plays the same built-in levels.
	 */
	public static byte[] getTableBytes(int theme) {
		// The theme argument is ignored, so every theme gets the same bytes. Dropping the spaces
		// leaves each level as one run of 75 cells, and a new array is built on every call.
		// getBytes uses the platform charset, which in the usual charsets maps these digits and
		// dashes to one byte each.
		return LEVELS.replace(" ", "").getBytes();
	}

	/**
	 * A dialog with the given message and a button that closes it.
	 */
	public static void showDialog(Context context, int stringId) {
		// With a null listener the button only dismisses the dialog, which is the default for a
		// dialog button. The message is looked up from the string resource id.
		new AlertDialog.Builder(context).setMessage(stringId).setPositiveButton(R.string.S, null).show();
	}
}
