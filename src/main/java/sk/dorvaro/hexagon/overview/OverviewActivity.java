/*
 * Shows the levels of one theme nine at a time and starts a game with the level the player picks.
 * onCreate builds the view and restores a saved page. onStart runs on each return to the screen:
 * it reads the unlocked level, page and theme from the intent, gives the view the parsed level
 * bytes, and loads the theme's scores. The previous and next buttons move the page by nine, then
 * refresh the range label, the score label and whether next is enabled. A positive dialog answer
 * stores the level and theme in default preferences, then opens the game screen.
 */
package sk.dorvaro.hexagon.overview;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.HashMap;

import sk.dorvaro.flowerbuster.R;
import sk.dorvaro.hexagon.helper.Constants;
import sk.dorvaro.hexagon.highscores.DB;

public class OverviewActivity extends Activity implements
		DialogInterface.OnClickListener {
	protected OverviewView overviewView;
	protected static int unlockedLevel;
	protected static HashMap scores;
	protected static int theme = 0;
	private int levelCount;
	/**
	 * The page to show on start: -1 until a page was saved, when the intent's is shown.
	 */
	private int startingLevel = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features have to be requested before setContentView is called.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.ab);
		overviewView = (OverviewView) findViewById(R.id.bj);
		if (savedInstanceState != null) {
			startingLevel = savedInstanceState.getInt("startingLevel");
		}
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Action_Man.ttf");
		((TextView) findViewById(R.id.cC)).setTypeface(tf);
		((TextView) findViewById(R.id.aQ)).setTypeface(tf);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the page the view shows now, so a recreated activity reopens it rather than the
		// intent's page.
		startingLevel = overviewView.getStartingLevel();
		outState.putInt("startingLevel", startingLevel);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = getIntent();
		// Runs on every return to the screen; a saved page is shown again, else the intent's.
		// Without the extra, 450 levels count as unlocked.
		OverviewActivity.unlockedLevel = intent.getIntExtra("unlockedLevel", 450);
		int currentLevel = startingLevel != -1 ? startingLevel : intent.getIntExtra("currentLevel", 0);
		OverviewActivity.theme = intent.getIntExtra("currentTheme", 0);

		overviewView.setLevels(this.loadLevelData());
		overviewView.setClickable(true);
		overviewView.setStartingLevel(currentLevel);
		((TextView) findViewById(R.id.cC)).setText(formatLevelRange(overviewView.getStartingLevel()));
		overviewView.invalidate();
		findViewById(R.id.O).setOnClickListener(navigationListener);
		findViewById(R.id.T).setOnClickListener(navigationListener);
		this.updateNextButton();
		
		/* load the scores */
		scores = DB.loadScores(this, theme);
		((TextView) findViewById(R.id.aQ)).setText(getString(R.string.bk, DB.getLevelScore(this, theme)));
		
	}

	/**
	 * Start is zero-based and both ends are padded to three digits; for example, start 9 gives
	 * "010-018".
	 */
	protected static String formatLevelRange(int start){
		DecimalFormat df = new DecimalFormat("000");
		return df.format(start+1) + "-" + df.format(start+9);
	}
	
	private View.OnClickListener navigationListener = new View.OnClickListener() {
		public void onClick(View button) {
			switch (button.getId()) {
			case R.id.O:
				// Steps back nine unless that would reach zero or less; for example, start 18 goes
				// to 9 (18-10=8>0), while 9 and 10 both go to 0.
				if (overviewView.getStartingLevel() - 10 > 0)
					overviewView.setStartingLevel(overviewView.getStartingLevel() - 9);
				else
					overviewView.setStartingLevel(0);
				break;
			case R.id.T:
				// For example, with 450 levels, start 432 goes to 441 (442<450), and 441 stays at
				// 441 (levelCount-9).
				if (overviewView.getStartingLevel() + 10 < levelCount)
					overviewView.setStartingLevel(overviewView.getStartingLevel() + 9);
				else
					overviewView.setStartingLevel(levelCount - 9);
				break;
			}
			overviewView.invalidate();
			((TextView) findViewById(R.id.cC)).setText(formatLevelRange(overviewView.getStartingLevel()));
			((TextView) findViewById(R.id.aQ)).setText(getString(R.string.bk, DB.getLevelScore(OverviewActivity.this, OverviewActivity.theme)));
			OverviewActivity.this.updateNextButton();
		}
	};

	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			Intent myIntent = new Intent();
			myIntent.putExtra("selectedLevel", overviewView.getSelectedLevel());
			myIntent.putExtra("theme", theme);
			
			final SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// The stored level is one lower than the view's selected level.
			editor.putInt("selectedLevel", overviewView.getSelectedLevel() - 1);
			editor.putInt("theme", theme);
			// The key is prefixed with the theme number, e.g. "0theme_saved" for theme 0.
			editor.putBoolean(theme + "theme_saved", false);
			editor.commit();
			
			startActivity(new Intent("sk.dorvaro.flowerbuster.GAME"));
			break;
		default:
			dialog.dismiss();
			break;
		}
	}

	/**
	 * Digits become values 0-9 by subtracting '0', and '-' becomes -1; for example, "3-" gives 3,
	 * -1. levelCount comes from the raw length, spaces and breaks included. The result keeps that
	 * raw length, so slots left after the dropped characters stay 0. An exception ends parsing and
	 * returns what was filled so far.
	 */
	private byte[] loadLevelData() {
		byte[] levelData = Constants.getTableBytes(theme);
		byte[] clearData = new byte[levelData.length];
		int k = 0;
		this.levelCount = levelData.length / OverviewView.BYTES_PER_LEVEL;
		try {
			for (int i = 0; i < levelData.length; i++) {
				// skip spaces and line breaks, '-' marks an empty cell
				if (levelData[i] != ' ' && levelData[i] != '\n') {
					clearData[k++] = (levelData[i] == '-' ? -1 : (byte) (levelData[i] - '0'));
				}
			}
		} catch (Exception e) {
		}
		return clearData;
	}

	private void updateNextButton() {
		// Next stays enabled only while levels remain beyond the current nine; with 450 levels,
		// start 441 gives 450, which is not less than 450, so it is disabled.
		if (overviewView.getStartingLevel() + 9 < this.levelCount)
			findViewById(R.id.T).setEnabled(true);
		else
			findViewById(R.id.T).setEnabled(false);
	}
}
