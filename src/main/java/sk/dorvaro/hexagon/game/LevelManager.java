/*
 * Loads a text file of bubble levels, hands out the current grid and records the player's progress
 * through it. The constructor splits the text into 8x12 byte grids kept in `levels`, while the
 * level index is a static shared by every instance and by the static helpers. After a level ends,
 * `showHighScore` and `requestNextLevelDialog` post messages to `handler`. The handler then builds
 * the result dialog or the skip dialog. Their buttons call back into `handleDialogResult`,
 * `advanceLevel` or `resetGame`, which save progress to shared preferences and the score DB and
 * then drive `GameView` with synthetic centre-key presses.
 */
package sk.dorvaro.hexagon.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import java.util.Vector;

import sk.dorvaro.flowerbuster.R;
import sk.dorvaro.hexagon.FrozenBubble;
import sk.dorvaro.hexagon.Prefs;
import sk.dorvaro.hexagon.helper.Achievements;
import sk.dorvaro.hexagon.helper.Constants;
import sk.dorvaro.hexagon.helper.ScoreSubmitter;
import sk.dorvaro.hexagon.highscores.DB;
import sk.dorvaro.hexagon.highscores.HighScore;
import sk.dorvaro.hexagon.highscores.HighscoreManager;

public class LevelManager {
    /**
     * Parsed grids in file order, each a byte[8][12] from parseLevel, indexed by currentLevel.
     */
    private Vector levels;
    Context con;
    GameView gameView;
    private boolean customLevels;
    /**
     * Set by advanceLevel once the index passes the last grid and cleared in handleDialogResult;
     * it is static, so it spans instances and is passed into the dialog code as the "next level"
     * flag.
     */
    private static boolean allLevelsDone = false;

    /**
     * Stores the static index under a key prefixed with the theme number, e.g. theme 2 gives
     * "2LevelManager-currentLevel", so each theme keeps its own position.
     */
    public static void saveCurrentLevel(Context con) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
        int theme = Prefs.getTheme(con);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(theme + "LevelManager-currentLevel", currentLevel);
        editor.commit();
    }

    /**
     * Reads the same theme-prefixed key that saveCurrentLevel writes, falling back to 0 when none
     * is stored.
     */
    public static void loadCurrentLevel(Context con) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
        int theme = Prefs.getTheme(con);
        LevelManager.currentLevel = prefs.getInt(theme + "LevelManager-currentLevel", 0);
    }

    /**
     * The Handler built with no Looper binds to the thread that constructs this object, so the
     * posted dialogs are built on that thread rather than the caller's.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message m) {
            switch (m.what) {
            // Message 300 comes from showHighScore: arg1 is 1 for a new best, arg2 is the level
            // index and obj is the HighScore.
            case 300:
                if (m.arg1 == 1)
                    showResultDialog(con, true, (HighScore)m.obj, this, m.arg2, gameView, customLevels, allLevelsDone);
                else
                    showResultDialog(con, false, (HighScore)m.obj, this, m.arg2, gameView, customLevels, allLevelsDone);
                break;
            // Message 400 comes from requestNextLevelDialog.
            case 400:
            	showLevelUnlockDialog(con); 
            	
            }
        }
    };
	/**
	 * Static, so all instances and the static methods read and move one shared position.
	 */
	static int currentLevel;
	/**
	 * Static and reloaded by each constructor; showResultDialog uses the most recently loaded one.
	 */
	private static Animation levelAnimation;
    /**
     * Each constructor overwrites the static currentLevel with the level argument, so the
     * last-built manager decides the position.
     */
    public LevelManager(byte[] leveldata, int level, Context con, boolean isCustomLevel, GameView gameView) {
        this.gameView = gameView;
        this.con = con;
        this.customLevels = isCustomLevel;
        String data = new String(leveldata);
        levelAnimation = AnimationUtils.loadAnimation(con, R.anim.l);
        
        currentLevel = level;

        levels = new Vector();

        // levels are separated by blank lines
        int p = data.indexOf("\n\n");
        // Text with no blank line but some content is treated as one level; empty or
        // whitespace-only text leaves p at -1 and yields no levels.
        if (p == -1 && data.trim().length() != 0) p = data.length();

        while (p != -1) {
            String sl = data.substring(0, p);
            sl = sl.trim();
            byte[][] levelparsed = parseLevel(sl);
            levels.addElement(levelparsed);

            // The cut keeps the separator, and the trim below drops it along with surrounding
            // blanks before the next search.
            data = data.substring(p);
            data = data.trim();

            if (data.length() == 0) {
                p = -1;
            } else {
                p = data.indexOf("\n\n");
                if (p == -1) p = data.length();
            }
        }

        // An out-of-range saved index falls back to the first level; with zero levels it is still
        // 0 and getLevel returns null.
        if (currentLevel >= levels.size()) currentLevel = 0;
    }

    /**
     * Builds an 8-column by 12-row grid indexed [x][y], where -1 marks an empty cell and 0 to 7
     * are bubble values.
     */
    private static byte[][] parseLevel(String levelData) {
        byte[][] data = new byte[8][12];

        for (int i = 0; i < 12; ++i) {
            for (int cx = 0; cx < 8; ++cx) {
                data[cx][i] = -1;
            }
        }

        int y = 0;
        int x = 0;

        // Characters other than '0'-'7' and '-' (spaces, newlines) are skipped and do not advance
        // x.
        for (int i = 0; i < levelData.length(); ++i) {
            if (levelData.charAt(i) >= '0' && levelData.charAt(i) <= '7') {
                data[x][y] = (byte) (levelData.charAt(i) - '0');
                x++;
            } else if (levelData.charAt(i) == '-') {
                data[x][y] = -1;
                x++;
            }

            // Rows alternate between 8 and 7 cells: after row 0 fills x 0..7, row 1 starts at x =
            // 1, so it holds only 7 values, and row 2 starts at 0 again.
            if (x == 8) {
                y++;

                // Input after the twelfth row is ignored; shorter input leaves the remaining cells
                // at -1.
                if (y == 12) {
                    return data;
                }

                // odd rows start one cell in
                x = y % 2;
            }
        }

        return data;
    }

    /**
     * Resets GameView.step and reloads high scores before returning the stored grid itself, not a
     * copy.
     */
    public final byte[][] getLevel() {
        GameView.step = 0;
        HighscoreManager.load();

        if (currentLevel < levels.size()) {
            return (byte[][]) levels.elementAt(currentLevel);
        } else {
            return null;
        }
    }
    
    /**
     * Reports on the level just before currentLevel.
     */
    public final void showHighScore() {
    	int level = LevelManager.currentLevel-1;
       HighScore highscore = HighscoreManager.getCurrent();
        
        // If the DB lookup throws, the stored time stays -1, so any score above -1 counts as a new
        // best.
        long levelTime=-1;
        try{
        	levelTime = DB.getLevelTime(con, level, Prefs.getTheme(con));
        }catch(Exception e){
        }
       
        Message m = Message.obtain();
        m.what = 300;
        // A score above the stored value sets arg1 = 1; e.g. stored 400 and score 450 mark a new
        // best, while an equal score does not.
        if(levelTime<highscore.getScore())
        	m.arg1 = 1;
        else
        	m.arg1 = 0;
        m.obj = highscore;
        m.arg2 = level;
        handler.sendMessage(m);
    }

	public static void resetLevelIndex(){
		currentLevel = 0;
	}
	public static int getCurrentLevel(){
		return currentLevel;
	}
	public static void setCurrentLevel(int level){
		currentLevel = level;
	}
	/**
	 * Fills the result dialog from the HighScore, saves the result for non-custom levels, and
	 * wires each button to handleDialogResult.
	 */
	private static void showResultDialog(final Context con, boolean newScore, HighScore score, Handler handler, final int level, final GameView game, final boolean isCustomLevels, final boolean allLevelsDone){
		final Dialog dialog = new Dialog(con);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.E);
 
		if(!newScore || isCustomLevels)
			dialog.findViewById(R.id.cI).setVisibility(View.GONE);
		
		final int theme = Prefs.getTheme(con);
		// The theme is passed to the achievement check only once all levels are done, otherwise
		// -999; unlocking an achievement grants 4 skips.
		boolean achievement = Achievements.checkAchievements(con, score, allLevelsDone ? theme : -999);
		
		if(!achievement){
			dialog.findViewById(R.id.cG).setVisibility(View.GONE);
		}else{
			Prefs.addSkips(con, 4);	
		}
		
		((TextView)dialog.findViewById(R.id.cF)).setText(con.getString(R.string.R, score.getShots()));
		

		((TextView)dialog.findViewById(R.id.cL)).setText(con.getString(R.string.cB, formatTime(score.getTime())));
		
		((TextView)dialog.findViewById(R.id.cJ)).setText(con.getString(R.string.bW, 700-score.getShots()*5));
		// The bonus is whatever the score exceeds the shot base 700 - shots*5, and it is shown
		// only for times up to 180; e.g. 20 shots give base 600, so a score of 650 shows a bonus
		// of 50.
		long bonus = 0;
		if(score.getTime()<=180)
			bonus = score.getScore()-(700-score.getShots()*5);

		((TextView)dialog.findViewById(R.id.cM)).setText(con.getString(R.string.cA, bonus));
		
		((TextView)dialog.findViewById(R.id.cK)).setText(con.getString(R.string.bY, score.getScore()));
		long totalTime;
		

		Typeface tf = Typeface.createFromAsset(con.getAssets(),
				"fonts/Action_Man.ttf");
		((TextView)dialog.findViewById(R.id.cU)).setTypeface(tf);
		((TextView)dialog.findViewById(R.id.cI)).setTypeface(tf);
		((TextView)dialog.findViewById(R.id.cF)).setTypeface(tf);
		((TextView)dialog.findViewById(R.id.cL)).setTypeface(tf);
		((TextView)dialog.findViewById(R.id.cJ)).setTypeface(tf);
		((TextView)dialog.findViewById(R.id.cM)).setTypeface(tf);
		((TextView)dialog.findViewById(R.id.cK)).setTypeface(tf);
		((TextView)dialog.findViewById(R.id.cH)).setTypeface(tf);
		((TextView)dialog.findViewById(R.id.cG)).setTypeface(tf);
		((TextView)dialog.findViewById(R.id.V)).setTypeface(tf);
		((TextView)dialog.findViewById(R.id.Q)).setTypeface(tf);
		// The total is read before this level's score is saved, so a new best swaps the old level
		// value for the new one: total 5000, old 400 and new 450 show 5050.
		if(newScore){
			long totalOldTime;
			long oldLevelTime = DB.getLevelTime(con, level, Prefs.getTheme(con));
			totalOldTime = DB.getTotalTime(con, theme);
			totalTime = totalOldTime - oldLevelTime+score.getScore();
			
			((TextView)dialog.findViewById(R.id.cH)).setText(con.getString(R.string.bX,totalTime));
		}else{
			totalTime = DB.getTotalTime(con, theme);
			((TextView)dialog.findViewById(R.id.cH)).setText(con.getString(R.string.bX, totalTime));
		}
		if (allLevelsDone)
            ((TextView) dialog.findViewById(R.id.cU)).setText(R.string.bi);
		
		if(isCustomLevels)
			dialog.findViewById(R.id.cH).setVisibility(View.GONE);
		else{
			// Custom levels skip persistence and submission; other levels store time and score
			// under the current theme, then ScoreSubmitter.submit is called.
			DB.saveLevelTime(con, level, Prefs.getTheme(con), score.getScore());
			DB.saveScore(con, level, Prefs.getTheme(con), score);
			DB.getTotalTime(con, theme);
			ScoreSubmitter.submit();
		}
		
		dialog.findViewById(R.id.an).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				handleDialogResult(dialog, game, allLevelsDone, con);
				}});
		dialog.setOnKeyListener(new Dialog.OnKeyListener(){

			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
				if(event.getAction()==KeyEvent.ACTION_DOWN&&(keyCode==KeyEvent.KEYCODE_DPAD_CENTER||keyCode==KeyEvent.KEYCODE_DPAD_LEFT||keyCode==KeyEvent.KEYCODE_DPAD_RIGHT||keyCode==KeyEvent.KEYCODE_DPAD_UP||keyCode==KeyEvent.KEYCODE_DPAD_DOWN))
					handleDialogResult(dialog, game, allLevelsDone, con);
				// Returning false leaves the key event to the dialog's default handling after the
				// d-pad keys have triggered the result action.
				return false;
			}});
		
		dialog.findViewById(R.id.V).setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Steps the shared index back one before the common handling.
				LevelManager.decrementLevel();
				handleDialogResult(dialog, game, allLevelsDone, con);
			}});
		
		dialog.findViewById(R.id.Q).setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				handleDialogResult(dialog, game, allLevelsDone, con);
				// The interstitial is shown only on levels 10, 20, 30 and so on, and only if an ad
				// is already loaded.
				if (level!=0&&level%10==0 && FrozenBubble.interstitialAd.isLoaded()) {
					FrozenBubble.interstitialAd.show();

				}				
				}});
		// Not cancelable, so it closes only through its buttons or the d-pad keys handled above.
		dialog.setCancelable(false);
		// The context must be an Activity for this cast; nothing is shown if it is finishing.
		if(!((Activity) con).isFinishing()){
			dialog.show();
			dialog.findViewById(R.id.an).setAnimation(levelAnimation);
			dialog.findViewById(R.id.an).getAnimation().startNow();
		}		
	}
	private static void decrementLevel() {
		currentLevel--;
		
	}
	/**
	 * Raises the theme's stored "max_level" (default 1) to currentLevel+1 and never lowers it;
	 * advanceLevel calls it after incrementing, so finishing index 4 stores at least 6.
	 */
	private void saveMaxLevel(){
		int theme = Prefs.getTheme(con);
		int maxLevel = con.getSharedPreferences("frozenbubble",
			    Context.MODE_PRIVATE).getInt(theme + "max_level", 1);
		if (maxLevel<=currentLevel+1)
		    maxLevel = currentLevel+1;
		SharedPreferences theme_pref = 
				con.getSharedPreferences(
				"frozenbubble", Context.MODE_PRIVATE);
		 SharedPreferences.Editor editor = theme_pref.edit();
		 editor.putInt(theme + "max_level", maxLevel);
		 editor.commit();
	}
 
	/**
	 * Splits a second count into zero-padded fields, e.g. 3725 gives 1 h, 2 min, 5 s and
	 * "01:02:05"; hours wider than two digits are not cut.
	 */
	public static String formatTime(long seconds){
		
		int hours = (int) seconds/3600;
		int minutes = (int) seconds%3600/60;
		int secs = (int) seconds%60;
		
		return padTwo(hours)+":"+padTwo(minutes)+":"+padTwo(secs);
	}
	private static String padTwo(int time){
		return time<10 ? "0"+time : time+"";
	}
	/**
	 * Moves the shared index forward and persists it under the theme-prefixed "level" key, or
	 * under "levelCustom" for custom sets, which do not update max_level.
	 */
	public final void advanceLevel() {
		int theme = Prefs.getTheme(con); 
		currentLevel++;
		if(!customLevels){
			SharedPreferences settings_level = con.getSharedPreferences("frozenbubble", Context.MODE_PRIVATE);
			settings_level.edit().putInt(theme + "level", currentLevel).commit();
			
			saveMaxLevel();
		}else{
			SharedPreferences settings_level = con.getSharedPreferences("frozenbubble", Context.MODE_PRIVATE);
			settings_level.edit().putInt("levelCustom", currentLevel).commit(); 
		}
		// Reaching or passing the grid count marks the set as finished for the next result dialog.
		if(currentLevel>=levels.size())
			allLevelsDone = true;
	}
	
	/**
	 * The nextLevel argument receives allLevelsDone from the result dialog, so the second branch
	 * runs only after the last level.
	 */
	protected static void handleDialogResult(DialogInterface dialog, GameView game, boolean nextLevel, Context con){
		if(!nextLevel){
			HighscoreManager.save();
	        HighscoreManager.load();
	        // The centre-key press is sent once before and once after the dialog is dismissed and
	        // the pause flag is cleared, with GameView.running set false in between; keep this
	        // order when changing it.
	        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
	        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
	        GameView.running = false;
	        dialog.dismiss();
	        System.gc();
	        FrozenBubble.paused = false;
	        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
	        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		}else{
			// Clears the finished flag first so later result dialogs start fresh.
			allLevelsDone = false;
			
			int theme = Prefs.getTheme(con);
			LayoutInflater factory = LayoutInflater.from(con);
			final View view = factory.inflate(R.layout.ar, null);
			final AlertDialog d = new AlertDialog.Builder(con).setView(view).create();
			((TextView)view.findViewById(R.id.cU)).setText(R.string.bK);
			((TextView)view.findViewById(R.id.cE)).setText(R.string.bJ);
			Typeface tf = Typeface.createFromAsset(con.getAssets(),
					"fonts/Action_Man.ttf");
			((TextView)view.findViewById(R.id.cU)).setTypeface(tf);
			((TextView)view.findViewById(R.id.cE)).setTypeface(tf);
			((Button) view.findViewById(R.id.R)).setTypeface(tf);
			((Button) view.findViewById(R.id.D)).setTypeface(tf);
			view.findViewById(R.id.R).setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {

			    	con.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(con.getString(R.string.bv))));
			    	d.dismiss();
			    }
			});
			view.findViewById(R.id.D).setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {

			    	d.dismiss();
			    }
			});
			d.show();

			// Theme unlocking is one step per finished theme: 0 or 1 raise the maximum to at least
			// 2, 2 raises it to 3, and 3 raises it to 4; other themes change nothing.
			int theme_max = Prefs.getMaxThemeUnlocked(con);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(con).edit();
			// unlock the next themes once all levels of a theme are done
			if(theme!=0&&theme!=1)
			{
				if(theme==2)
				{
					if(theme_max<3)
						editor.putInt("max_theme_unlocked", 3);
				}else if(theme==3&&theme_max<4)
				{ 
					editor.putInt("max_theme_unlocked", 4);
				}
			}else if(theme_max<2)
			{ 
				editor.putInt("max_theme_unlocked", 2);
			}
			// Whatever theme was finished, the stored theme becomes 1 and that theme's saved flag
			// is reset before the restart.
			editor.putInt("theme", 1);
			editor.putBoolean("commented", false); 
			editor.putBoolean(theme+"theme_saved", false);
			editor.commit();
			
			((FrozenBubble)con).requestRestart();
			FrozenBubble.paused = true;
			
			dialog.dismiss();
		}
	}
		
    /**
     * Builds the same dialog as the final branch of handleDialogResult and always returns 1.
     */
    private static int showCompletionDialog(final Context con) {
	LayoutInflater factory = LayoutInflater.from(con);
	final View view = factory.inflate(R.layout.ar, null);
	final AlertDialog d = new AlertDialog.Builder(con).setView(view).create();
	((TextView)view.findViewById(R.id.cU)).setText(R.string.bK);
	((TextView)view.findViewById(R.id.cE)).setText(R.string.bJ);
	Typeface tf = Typeface.createFromAsset(con.getAssets(),
			"fonts/Action_Man.ttf");
	((TextView)view.findViewById(R.id.cU)).setTypeface(tf);
	((TextView)view.findViewById(R.id.cE)).setTypeface(tf);
	((Button)view.findViewById(R.id.R)).setTypeface(tf);
	((Button)view.findViewById(R.id.D)).setTypeface(tf);
	view.findViewById(R.id.R).setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {

	    	con.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(con.getString(R.string.bv))));
	    	d.dismiss();
	    }
	});
	view.findViewById(R.id.D).setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {

	    	d.dismiss();
	    }
	});
	d.show();

	return 1;
    }
    private void showLevelUnlockDialog(Context con) {
    	// There is nothing to skip to on the last level; otherwise a skip is offered only while
    	// the skip count is above zero.
    	if(currentLevel+1>=levels.size()){
    		Constants.showDialog(con, R.string.T);    	
    	}else{
    		int skips_count = Prefs.getSkipsCount(con);
    		if(skips_count==0){
    			Constants.showDialog(con, R.string.bw);
    		}else{
		    	final Dialog dialog = new Dialog(con);
		    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.ar);
				Typeface tf = Typeface.createFromAsset(con.getAssets(),
						"fonts/Action_Man.ttf");
				((TextView)dialog.findViewById(R.id.cU)).setTypeface(tf);
				((TextView)dialog.findViewById(R.id.cE)).setTypeface(tf);
				((Button)dialog.findViewById(R.id.R)).setTypeface(tf);
				((Button)dialog.findViewById(R.id.D)).setTypeface(tf);
				
				((TextView)dialog.findViewById(R.id.cU)).setText(R.string.cf);
				((TextView)dialog.findViewById(R.id.cE)).setText(con.getString(R.string.ce, skips_count));
				// Confirming advances the index, then resetGame ends the current level and spends
				// one skip.
				dialog.findViewById(R.id.R).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						advanceLevel();
						resetGame();
						dialog.dismiss();
					}
				});
				dialog.findViewById(R.id.D).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
    			
    		}
    	}
	}
	/**
	 * Posts message 400 so showLevelUnlockDialog runs on the handler's thread.
	 */
	public void requestNextLevelDialog() {
		Message m = Message.obtain();
        m.what = 400;
        handler.sendMessage(m);
	
	}
	/**
	 * Marks the FrozenGame level as both done and over before ending it, saves and reloads high
	 * scores, presses the centre key and stops the loop.
	 */
	private void resetGame() {
		FrozenGame.levelDone = true;
		FrozenGame.gameOver=true;
		gameView.endLevel();
		HighscoreManager.save();
        HighscoreManager.load();
        gameView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        gameView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        GameView.running = false;
        System.gc();
        // Takes back the skip used, as the counterpart of the 4 granted for an achievement.
        Prefs.addSkips(con, -1);
	}
	/**
	 * Shows the same dialog content and buttons as showCompletionDialog but returns nothing.
	 */
	private static void showInfoDialog(final Context con) {
		LayoutInflater factory = LayoutInflater.from(con);
		final View view = factory.inflate(R.layout.ar, null);
		final AlertDialog d = new AlertDialog.Builder(con).setView(view).create();
		((TextView)view.findViewById(R.id.cU)).setText(R.string.bK);
		((TextView)view.findViewById(R.id.cE)).setText(R.string.bJ);
		
		Typeface tf = Typeface.createFromAsset(con.getAssets(),
				"fonts/Action_Man.ttf");
		((TextView)view.findViewById(R.id.cU)).setTypeface(tf);
		((TextView)view.findViewById(R.id.cE)).setTypeface(tf);
		((Button)view.findViewById(R.id.R)).setTypeface(tf);
		((Button)view.findViewById(R.id.D)).setTypeface(tf);
		view.findViewById(R.id.R).setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	con.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(con.getString(R.string.bv))));
		    	d.dismiss();
		    }
		});
		view.findViewById(R.id.D).setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	d.dismiss();
		    }
		});
		d.show();
	}
	

}
