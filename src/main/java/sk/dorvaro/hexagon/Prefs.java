/*
 * Serves as the settings screen, which only hosts a settings fragment, and as a set of static
 * getters that read the default shared preferences for switches, theme and skip counts. Each
 * getter reads one key with its own default, so a value that was never stored yields that default
 * rather than failing. Two helpers read the default display's width to decide whether the device
 * counts as low-memory and how large a bubble should be.
 */
package sk.dorvaro.hexagon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import sk.dorvaro.hexagon.fragment.SettingsFragment;

public class Prefs extends AppCompatActivity {
	/**
	 * These strings are the stored keys; renaming one makes the getters fall back to their
	 * defaults for values already saved under the old string.
	 */
	public static final String KEY_AIM_TAP = "aim_tap";
	public static final String KEY_AIM_TAP_CALIBRATION = "aim_tap_calibration";
	public static final String KEY_AIM_TAP_CALIBRATION_FLOAT = "aim_tap_calibration_float";

	public static final String KEY_SOUNDS = "sounds";
	public static final String KEY_RUSH_MODE = "rush_mode";
	public static final String KEY_FULLSCREEN = "fullscreen";
	public static final String KEY_COLORBLIND = "colorblind";
	public static final String KEY_VIBRATIONS = "vibrations";
	public static final String KEY_TILT = "tilt";
	public static final String KEY_INVERT = "invert";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replacing android.R.id.content puts the fragment directly in the window's content area,
		// so the activity needs no layout of its own.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}

	/**
	 * Reads the float calibration key and returns 0.0f when nothing has been stored under it.
	 */
	public static float getAimTapCalibration(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getFloat(KEY_AIM_TAP_CALIBRATION_FLOAT, 0.0f);
	}
	
	public static boolean isSoundsEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_SOUNDS, true);
	}
	
	public static boolean isRushModeEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_RUSH_MODE, true);
	}
	
	public static boolean isFullscreen(Context context) {
		// On this one device model fullscreen is reported as off, whatever the stored setting is.
		if ("Kindle Fire".equals(Build.MODEL)) {
			return false;
		}
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_FULLSCREEN, true);
	}
	
	public static boolean isColorblind(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_COLORBLIND, false);
	}

	public static boolean isVibrationsEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_VIBRATIONS, true);
	}

	public static boolean isTiltEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_TILT, false);
	}

	public static boolean isInverted(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_INVERT, false);
	}

	public static boolean isAimTapEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_AIM_TAP, true);
	}

	public static int getTheme(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("theme", 0);
	}
	
	/**
	 * Defaults to 1 rather than 0 when no value has been stored.
	 */
	public static int getMaxThemeUnlocked(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("max_theme_unlocked", 1);
	}
	
	public static int getSkipsCount(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("skips.count", 0);
	}
	
	/**
	 * Adds count, which may be negative, to the stored total and clamps the result at zero: 2
	 * stored plus -5 saves 0. commit() writes synchronously, so the new total is persisted before
	 * the method returns.
	 */
	public static void addSkips(Context context, int count) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int num = prefs.getInt("skips.count", 0);
		num += count;
		if (num < 0) {
			num = 0;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("skips.count", num);
		editor.commit();
	}
	
	@SuppressWarnings("deprecation")
	private static int[] getScreenSize(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
	    display.getMetrics(metrics);	    
	    if (display.getOrientation() == 0) {
		    return new int[] {display.getWidth(), display.getHeight()};
	    }
	    return new int[] {display.getWidth(), display.getHeight()};
	}
	
	public static boolean isLowMemoryDevice(Context context) {
		// True only when the VM heap limit is at most 16 MiB and the display is wider than 450 px.
		if ((Runtime.getRuntime().maxMemory() <= 16 * 1024 * 1024) && (Prefs.getScreenSize(context)[0] > 450)) {
			return true;
		}
		return false;
	}
	
	public static int getBubbleSize(Context context) {
		int screenWidth = getScreenSize(context)[0];
		// Widths under 245 get 50 px and widths from 245 to 324 get 70 px; wider screens get a
		// quarter of the width, so 480 gives 120.
		if (screenWidth < 245) {
			return 50;
		}
		if ((screenWidth >= 245) && (screenWidth < 325)) {
			return 70;
		}
		return screenWidth / 4;
	}

}
