package sk.dorvaro.hexagon.customlevels;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import sk.dorvaro.flowerbuster.R;

public class MenuCustomGameActivity extends Activity {

	/**
	 * One listener instance serves all four buttons and branches on the clicked view's id. The
	 * intent field is reassigned in every case that launches an activity, so no value carries over
	 * between clicks.
	 */
	private View.OnClickListener menuClickListener = new View.OnClickListener() {
		private Intent intent;

		@Override
		public void onClick(View v) {
			// The index is read at click time rather than cached in onStart, so it reflects
			// progress saved while this screen was in the background; 0 is used when the key is
			// absent.
			SharedPreferences settings = getSharedPreferences("frozenbubble", MODE_PRIVATE);
			int levelNum = settings.getInt("levelCustom", 0);
			switch (v.getId()) {
			case R.id.U:
				SharedPreferences.Editor ed = PreferenceManager
				.getDefaultSharedPreferences(MenuCustomGameActivity.this).edit();
				// commit writes synchronously, so theme 999 is persisted before startActivity
				// runs.
				ed.putInt("theme", 999);
				ed.commit();
				intent = new Intent("sk.dorvaro.flowerbuster.GAME_CUSTOM");
				intent.putExtra("levels", LevelManager.getLevels(MenuCustomGameActivity.this));
				startActivity(intent);
				break;
			case R.id.X:
				intent = new Intent("sk.dorvaro.flowerbuster.CUSTOM_GAME_OVERVIEW");
				// The overview screen receives LevelManager.getCells under the same "levels" key
				// the game uses for getLevels, plus the raw zero-based index as "startingLevel".
				intent.putExtra("levels", LevelManager.getCells(MenuCustomGameActivity.this));
				intent.putExtra("startingLevel", levelNum);
				startActivity(intent);
				break;
			case R.id.I:
				intent = new Intent("sk.dorvaro.flowerbuster.DOWNLOAD_LEVELS");
				startActivity(intent);
				break;
			case R.id.F:
				// The dialog is inflated with a null parent, and its buttons are wired to this
				// layout's views instead of to the builder's own buttons.
				final View layout = LayoutInflater.from(MenuCustomGameActivity.this).inflate(R.layout.ar, null);
				Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Action_Man.ttf");
				((TextView)layout.findViewById(R.id.cU)).setTypeface(tf);
				((TextView)layout.findViewById(R.id.cE)).setTypeface(tf);
				((Button)layout.findViewById(R.id.R)).setTypeface(tf);
				((Button)layout.findViewById(R.id.D)).setTypeface(tf);
				((TextView)layout.findViewById(R.id.cU)).setText(R.string.ax);
				((TextView)layout.findViewById(R.id.cE)).setText(R.string.aA);
				final AlertDialog dialog = new AlertDialog.Builder(MenuCustomGameActivity.this).setView(layout).create();
				// Being cancelable lets the back key or an outside tap close the dialog without
				// choosing either button.
				dialog.setCancelable(true);
				layout.findViewById(R.id.R).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog is dismissed before the browser intent starts, so it is not
						// left open when the user returns.
						dialog.dismiss();
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://levels.example/fbedit.html"));
						startActivity(i);						
					}
				});
				((Button)layout.findViewById(R.id.D)).setText(R.string.S);									
				layout.findViewById(R.id.D).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, otherwise Android throws when the
		// feature is requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.C);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Listeners are bound again on every start; rebinding the same instance only replaces it
		// with itself.
		findViewById(R.id.U).setOnClickListener(menuClickListener);
		findViewById(R.id.X).setOnClickListener(menuClickListener);
		findViewById(R.id.I).setOnClickListener(menuClickListener);
		findViewById(R.id.F).setOnClickListener(menuClickListener);
		
		SharedPreferences uiPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		SharedPreferences settings = getSharedPreferences("frozenbubble", MODE_PRIVATE);
		// The +1 turns the stored zero-based index into a one-based label. For example, a stored 4
		// with custom.levels 20 shows "5 / 20"; if custom.levels is missing, it shows "5 / 1".
		int startingLevel = settings.getInt("levelCustom", 0)+1;
		
		// An empty or missing pack name is treated as no pack installed. U and X are then
		// disabled, so their listener cases cannot fire without pack data.
		if (!"".equals(uiPreferences.getString("custom.packname", ""))) {
			((TextView)findViewById(R.id.cN)).setText(getString(R.string.bE, uiPreferences.getString("custom.packname", ""),uiPreferences.getString("custom.author", "")));
			((TextView)findViewById(R.id.cn)).setText(uiPreferences.getString("custom.date", ""));
			((TextView)findViewById(R.id.cQ)).setText(startingLevel + " / " + uiPreferences.getInt("custom.levels", 1));
			findViewById(R.id.U).setEnabled(true);
			findViewById(R.id.X).setEnabled(true);
		}
		else {
			((TextView)findViewById(R.id.cN)).setText(R.string.aC);
			((TextView)findViewById(R.id.cn)).setText("");
			((TextView)findViewById(R.id.cQ)).setText("");
			findViewById(R.id.U).setEnabled(false);
			findViewById(R.id.X).setEnabled(false);
		}
		
		// The font asset is loaded again on each start, and the same typeface is applied to every
		// label and button.
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Action_Man.ttf");
		((TextView)findViewById(R.id.cU)).setTypeface(tf);
		((TextView)findViewById(R.id.cN)).setTypeface(tf);
		((TextView)findViewById(R.id.cn)).setTypeface(tf);
		((TextView)findViewById(R.id.cQ)).setTypeface(tf);
		((Button)findViewById(R.id.U)).setTypeface(tf);
		((Button)findViewById(R.id.X)).setTypeface(tf);
		((Button)findViewById(R.id.I)).setTypeface(tf);
		((Button)findViewById(R.id.F)).setTypeface(tf);
	}

	private static void noOp() {}

	/**
	 * Repeats onStart's label, enable and font steps, without binding listeners.
	 */
	private void showPackInfo() {
		SharedPreferences uiPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Uses the same +1 conversion as onStart, so a stored 0 shows as level 1.
		int startingLevel = getSharedPreferences("frozenbubble", MODE_PRIVATE).getInt("levelCustom", 0)+1;
		
		if (!"".equals(uiPreferences.getString("custom.packname", ""))) {
			((TextView)findViewById(R.id.cN)).setText(getString(R.string.bE, uiPreferences.getString("custom.packname", ""),uiPreferences.getString("custom.author", "")));
			((TextView)findViewById(R.id.cn)).setText(uiPreferences.getString("custom.date", ""));
			((TextView)findViewById(R.id.cQ)).setText(startingLevel + " / " + uiPreferences.getInt("custom.levels", 1));
			findViewById(R.id.U).setEnabled(true);
			findViewById(R.id.X).setEnabled(true);
		}
		else {
			((TextView)findViewById(R.id.cN)).setText(R.string.aC);
			((TextView)findViewById(R.id.cn)).setText("");
			((TextView)findViewById(R.id.cQ)).setText("");
			findViewById(R.id.U).setEnabled(false);
			findViewById(R.id.X).setEnabled(false);
		}
		
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Action_Man.ttf");
		((TextView)findViewById(R.id.cU)).setTypeface(tf);
		((TextView)findViewById(R.id.cN)).setTypeface(tf);
		((TextView)findViewById(R.id.cn)).setTypeface(tf);
		((TextView)findViewById(R.id.cQ)).setTypeface(tf);
		((Button)findViewById(R.id.U)).setTypeface(tf);
		((Button)findViewById(R.id.X)).setTypeface(tf);
		((Button)findViewById(R.id.I)).setTypeface(tf);
		((Button)findViewById(R.id.F)).setTypeface(tf);
	}

	/**
	 * Binds the same shared listener to the same four buttons as onStart.
	 */
	private void setClickListeners() {
		findViewById(R.id.U).setOnClickListener(menuClickListener);
		findViewById(R.id.X).setOnClickListener(menuClickListener);
		findViewById(R.id.I).setOnClickListener(menuClickListener);
		findViewById(R.id.F).setOnClickListener(menuClickListener);
	}

	/**
	 * Builds the same dialog as the listener's F case: the R button dismisses it and opens the
	 * browser, and the D button only dismisses it.
	 */
	private void showEditorInfoDialog() {
		final View layout = LayoutInflater.from(this).inflate(R.layout.ar, null);
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Action_Man.ttf");
		((TextView)layout.findViewById(R.id.cU)).setTypeface(tf);
		((TextView)layout.findViewById(R.id.cE)).setTypeface(tf);
		((Button)layout.findViewById(R.id.R)).setTypeface(tf);
		((Button)layout.findViewById(R.id.D)).setTypeface(tf);
		((TextView)layout.findViewById(R.id.cU)).setText(R.string.ax);
		((TextView)layout.findViewById(R.id.cE)).setText(R.string.aA);
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(layout).create();
		// Like the F case, back or an outside tap also closes the dialog.
		dialog.setCancelable(true);
		layout.findViewById(R.id.R).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://levels.example/fbedit.html"));
				startActivity(i);
			}
		});
		((Button)layout.findViewById(R.id.D)).setText(R.string.S);
		layout.findViewById(R.id.D).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Same steps as the U button: save theme 999, then start the custom game with LevelManager.getLevels'
	 * levels.
	 */
	private void startCustomGame() {
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
		ed.putInt("theme", 999);
		ed.commit();
		Intent intent = new Intent("sk.dorvaro.flowerbuster.GAME_CUSTOM");
		intent.putExtra("levels", LevelManager.getLevels(this));
		startActivity(intent);
	}
}
