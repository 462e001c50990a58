/*
 * Runs the main menu. It picks a layout from a low-memory check, offers to send or delete pending
 * error reports, styles and animates the menu, and sends taps on text labels and their icons to
 * the game, settings, help, custom game, about and web screens. Saved-game state sits in default
 * SharedPreferences under keys such as "1theme_saved", and onStart scans these to decide whether
 * Continue is shown and which theme it resumes. New Game over a save and Continue both open a
 * dialog built from one layout, and each writes its preference keys before launching the game
 * intent.
 */
package sk.dorvaro.hexagon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import sk.dorvaro.flowerbuster.R;
import sk.dorvaro.hexagon.helper.Constants;
import sk.dorvaro.hexagon.helper.ErrorReporter;
import sk.dorvaro.hexagon.highscores.DB;

public class MenuActivity extends Activity {
	/**
	 * The theme that Continue resumes: the last saved one that onStart counted.
	 */
	private int savedTheme = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Both layouts need the same view ids, because all the code below looks them up and casts
		// them without checking for null.
		if (Prefs.isLowMemoryDevice(this)) {
			setContentView(R.layout.L);
		}
		else {
			setContentView(R.layout.K);
		}
		
		// setup error reporter
		final ErrorReporter reporter = ErrorReporter.getInstance();
		// The reporter gets this activity as its context before hasReports is asked. The prompt
		// appears on every onCreate while reports exist.
		reporter.init(this);
		
		// prompt user to send reports if exist
		if (reporter.hasReports()) {
			// OK hands the reports to sendReports. Cancel deletes them and closes the dialog.
			new AlertDialog.Builder(this)
			.setTitle(R.string.aw)
			.setMessage(R.string.at)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	reporter.sendReports(MenuActivity.this);
	            }
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					reporter.deleteReports();
					dialog.dismiss();
				}
			}).show();
		}
        
        // set fonts
        Typeface action_man = Typeface.createFromAsset(getAssets(), "fonts/Action_Man.ttf");
        ((TextView) findViewById(R.id.U)).setTypeface(action_man);
        ((TextView) findViewById(R.id.S)).setTypeface(action_man);
        ((TextView) findViewById(R.id.P)).setTypeface(action_man);
        ((TextView) findViewById(R.id.N)).setTypeface(action_man);
        ((TextView) findViewById(R.id.C)).setTypeface(action_man);
        ((TextView) findViewById(R.id.K)).setTypeface(action_man);
        
        // load anims
        Animation leftSlideIn = AnimationUtils.loadAnimation(this, R.anim.m);
        // This fade uses anim n, not the o used on the how-to screen. Each Animation object is
        // shared by three views (slide-in for U, S and N; fade-in for C, P and K), and every
        // startNow restarts that shared timeline, so views that share an animation move together.
        Animation leftFadeIn = AnimationUtils.loadAnimation(this, R.anim.n);
        
        // set anims on objects
        findViewById(R.id.C).setAnimation(leftFadeIn);
        findViewById(R.id.C).getAnimation().startNow();
        findViewById(R.id.U).setAnimation(leftSlideIn);
        findViewById(R.id.U).getAnimation().startNow();
        findViewById(R.id.P).setAnimation(leftFadeIn);
        findViewById(R.id.P).getAnimation().startNow();
        findViewById(R.id.S).setAnimation(leftSlideIn);
        findViewById(R.id.S).getAnimation().startNow();
        findViewById(R.id.N).setAnimation(leftSlideIn);
        findViewById(R.id.N).getAnimation().startNow();
        findViewById(R.id.K).setAnimation(leftFadeIn);
        findViewById(R.id.K).getAnimation().startNow();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        //start flurry session
        FlurryAgent.onStartSession(this);
        
	    // open the database
	    DB.open(this);
	    
	    // check if user commented
	    if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("commented", false)) {
	    }
	    else {
	    }
	    
	    // handle continue button
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Scans theme indexes 0 to backgroundNames.length - 1, building keys such as
		// "2theme_saved". Example: if only 1theme_saved and 3theme_saved are true, saved ends at 2
		// and savedTheme at 3, the highest saved index. With no saves the field keeps its earlier
		// value, but Continue then has no listener, so that value is not used.
		int saved = 0;
		for (int i=0; i < Constants.backgroundNames.length; i++) {
	        if (prefs.getBoolean(i + "theme_saved", false)) {
	        	saved++;
	        	savedTheme = i;
	        }
		}
	    // Continue is shown and clickable only when at least one theme is saved. The else branch
	    // hides the label and icon and detaches any listener attached by an earlier onStart.
	    if (saved > 0) {
			((TextView) findViewById(R.id.U)).setText(R.string.bO);
			((ImageView) findViewById(R.id.aC)).setAlpha(255);
			// Doing this in onStart lets a save that was made or cleared while the menu was hidden
			// take effect when the menu returns.
			findViewById(R.id.U).setOnClickListener(clickListener);
			findViewById(R.id.aC).setOnClickListener(clickListener);
	    }
	    else {
			((TextView) findViewById(R.id.U)).setText("");
			((ImageView) findViewById(R.id.aC)).setAlpha(0);
			findViewById(R.id.U).setOnClickListener(null);
			findViewById(R.id.aC).setOnClickListener(null);
	    }
	    
	    // add listeners to buttons
	    findViewById(R.id.P).setOnClickListener(clickListener);
	    findViewById(R.id.S).setOnClickListener(clickListener);
	    findViewById(R.id.N).setOnClickListener(clickListener);
	    findViewById(R.id.C).setOnClickListener(clickListener);
	    findViewById(R.id.K).setOnClickListener(clickListener);
	    
	    // The icons aA, aB, az, ax and ay pair with the New Game, settings, help, about and custom
	    // game labels. clickListener maps each pair to one action, and L opens the web link.
	    findViewById(R.id.aA).setOnClickListener(clickListener);
	    findViewById(R.id.aB).setOnClickListener(clickListener);
	    findViewById(R.id.az).setOnClickListener(clickListener);
	    findViewById(R.id.ax).setOnClickListener(clickListener);
	    findViewById(R.id.ay).setOnClickListener(clickListener);
	    
	    findViewById(R.id.L).setOnClickListener(clickListener);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        //stop flurry session
        FlurryAgent.onEndSession(this);
    }
    
    /**
     * Text and image ids fall through to the same case. Continue acts on the saved theme, New Game
     * always on theme 1.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
	    public void onClick(View v) {
	        switch (v.getId()) {
	        case R.id.U:
	    	case R.id.aC:
	        	showContinueDialog(MenuActivity.this, savedTheme);
	        	break;
	        // Only theme 1's flag is checked, since New Game always starts theme 1.
	        // startNewGame(1) touches only theme 1's keys, so saves of other themes stay as they
	        // are.
	        case R.id.P:
	        case R.id.aA:
	        	// is something saved
	        	if (PreferenceManager.getDefaultSharedPreferences(MenuActivity.this).getBoolean(1 + "theme_saved", false)) {
	        		showConfirmDialog(MenuActivity.this, 1);
	        	}
	        	else {
	        		startNewGame(1);
	        	}
	        	break;
	        case R.id.S:
	        case R.id.aB:
	          // These screens open through intent action strings. Each action has to resolve to an
	          // activity, or startActivity throws ActivityNotFoundException.
	          startActivity(new Intent("sk.dorvaro.flowerbuster.PREFS"));
	          break;
	        case R.id.N:
	        case R.id.az:
	          startActivity(new Intent("sk.dorvaro.flowerbuster.HOW_TO"));
	          break;
	        case R.id.K:
	        case R.id.ay:
	        	startActivity(new Intent("sk.dorvaro.flowerbuster.MENU_CUSTOM_GAME"));
	        	break;
	        case R.id.C:
	        case R.id.ax:
	        	startActivity(new Intent("sk.dorvaro.flowerbuster.ABOUT"));
	    		break;
	        case R.id.L:
	        	// The address comes from string resource aO and opens in whatever app handles
	        	// ACTION_VIEW for it.
	        	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.aO)));
	    		startActivity(browserIntent);
	        }
	    }
	};
	
	/**
	 * Counts the true "<index>theme_saved" flags with the same loop as onStart, but does not
	 * record which theme it found.
	 */
	private static int countSavedThemes(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int saved = 0;
		for (int i=0; i < Constants.backgroundNames.length; i++) {
	        if (prefs.getBoolean(i + "theme_saved", false)) {
	        	saved++;
	        }
		}
		return saved;
	}
	
	/**
	 * Repeats onCreate's report prompt: it inits the reporter with this activity again and shows
	 * the send-or-delete dialog only if reports are pending.
	 */
	private void showErrorDialog() {
		final ErrorReporter reporter = ErrorReporter.getInstance();
		reporter.init(this);
		
		// prompt user to send reports if exist
		if (reporter.hasReports()) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.aw)
			.setMessage(R.string.at)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	reporter.sendReports(MenuActivity.this);
	            }
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					reporter.deleteReports();
					dialog.dismiss();
				}
			}).show();
		}
	}
	
	private static void doNothing() {
	}
	
	/**
	 * Sets the "commented" flag that onStart reads. commit writes it synchronously before
	 * returning.
	 */
	private static void markCommented(Context context) {
	    // remember that the user has commented
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor preferencesEditor = settings.edit();
	    preferencesEditor.putBoolean("commented", true);
	    preferencesEditor.commit();
	}
	
	// Ask before starting a new game over a saved one
	private void showConfirmDialog(Context context, final int theme) {
		LayoutInflater factory = LayoutInflater.from(context);
		// The continue dialog uses this layout too. Here the title and message come from cL and
		// bl, and the buttons keep their labels from the layout.
		final View dialogView = factory.inflate(R.layout.ar, null);
		// create() rather than show() lets the views be filled in first. The final reference lets
		// the button listeners below dismiss the dialog.
		final AlertDialog saveDialog = new AlertDialog.Builder(context)
			.setView(dialogView).create();
		((TextView) dialogView.findViewById(R.id.cU)).setText(R.string.cL);
		((TextView) dialogView.findViewById(R.id.cE)).setText(R.string.bl);

		Typeface action_man = Typeface.createFromAsset(context.getAssets(), "fonts/Action_Man.ttf");
        ((TextView) dialogView.findViewById(R.id.cU)).setTypeface(action_man);
        ((TextView) dialogView.findViewById(R.id.cE)).setTypeface(action_man);
        ((Button) dialogView.findViewById(R.id.R)).setTypeface(action_man);
        ((Button) dialogView.findViewById(R.id.D)).setTypeface(action_man);

		dialogView.findViewById(R.id.R)
			.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Confirming goes through startNewGame, which clears this theme's save flag
					// and resets its progress before launching the game.
					startNewGame(theme);
					saveDialog.dismiss();
				}
			});
		dialogView.findViewById(R.id.D)
			.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					saveDialog.dismiss();
				}
			});
		saveDialog.show();
	}
	
	/**
	 * Writes to two preference files. Default prefs get the theme, level 0 and a cleared save
	 * flag, and "frozenbubble" gets max_level 1. For theme 1 that is theme=1, selectedLevel=0,
	 * 1theme_saved=false and 1max_level=1. Both commits finish before the game intent is sent.
	 */
	private void startNewGame(int theme) {
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor preferencesEditor = settings.edit();
	    preferencesEditor.putInt("theme", theme);
	    preferencesEditor.putInt("selectedLevel", 0);
		preferencesEditor.putBoolean(theme + "theme_saved", false);
	    preferencesEditor.commit();
	    
		// reset max level
	    SharedPreferences settings2 = getSharedPreferences("frozenbubble", MODE_PRIVATE);
	    SharedPreferences.Editor preferencesEditor2 = settings2.edit();
	    preferencesEditor2.putInt(theme + "max_level", 1);
	    preferencesEditor2.commit();
	    
	    DB.resetTheme(this, theme);
		
		// start game activity
		Intent intent = new Intent("sk.dorvaro.flowerbuster.GAME");
		startActivity(intent);
	}
	
	// Show game continue dialog
	private void showContinueDialog(Context context, final int theme) {
		LayoutInflater factory = LayoutInflater.from(context);
		final View dialogView = factory.inflate(R.layout.ar, null);
		// Same layout as the confirm dialog, with new text: R gets the Continue label bO, also
		// used on the menu, and resumes the game; D gets cc and opens the level selector.
		final AlertDialog saveDialog = new AlertDialog.Builder(context)
			.setView(dialogView).create();
		((TextView) dialogView.findViewById(R.id.cU)).setText(R.string.bK);
		((TextView) dialogView.findViewById(R.id.cE)).setText(R.string.bm);
		
		Typeface action_man = Typeface.createFromAsset(context.getAssets(), "fonts/Action_Man.ttf");
        ((TextView) dialogView.findViewById(R.id.cU)).setTypeface(action_man);
        ((TextView) dialogView.findViewById(R.id.cE)).setTypeface(action_man);
        ((Button) dialogView.findViewById(R.id.R)).setTypeface(action_man);
        ((Button) dialogView.findViewById(R.id.D)).setTypeface(action_man);

		((Button) dialogView.findViewById(R.id.R)).setText(R.string.bO);
		((Button) dialogView.findViewById(R.id.D)).setText(R.string.cc);
		
		dialogView.findViewById(R.id.R)
			.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					continueGame(theme);
					saveDialog.dismiss();
				}
			});
		dialogView.findViewById(R.id.D)
			.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Passes the theme being continued, so the selector works on the saved theme
					// and not on theme 1.
					openSelector(theme);
					saveDialog.dismiss();
				}
			});
		saveDialog.show();
	}
	
	/**
	 * Only the theme key changes. selectedLevel and the save flag stay as stored, which separates
	 * continuing from startNewGame.
	 */
	private void continueGame(int theme) {
	    // open main game activity
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor preferencesEditor = settings.edit();
	    preferencesEditor.putInt("theme", theme);
	    preferencesEditor.commit();

		Intent intent = new Intent("sk.dorvaro.flowerbuster.GAME");
		startActivity(intent);
	}
	
	/**
	 * The selector starts at level 0. Request code REQUEST_SELECT_LEVEL identifies its result when
	 * it returns to this activity.
	 */
	private void openSelector(int theme) {
	    // open selector activity
	    Intent intent = new Intent("sk.dorvaro.flowerbuster.SELECTOR");
	    intent.putExtra("currentLevel", 0);
	    // unlockedLevel is whatever getUnlockedLevel returns, which is 450 for every theme.
	    intent.putExtra("unlockedLevel", getUnlockedLevel(theme));
	    intent.putExtra("currentTheme", theme);
	    startActivityForResult(intent, FrozenBubble.REQUEST_SELECT_LEVEL);
	}
	
	private int getUnlockedLevel(int theme) {
	    SharedPreferences settings2 = getSharedPreferences("frozenbubble", MODE_PRIVATE);
	    settings2.getInt(theme + "max_level", 1);
	    
	    // all levels are unlocked
	    return 450;
	}
}
