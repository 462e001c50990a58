/*
 * Shows a custom level pack, nine levels per page, in an untitled window. onCreate inflates the
 * layout and restores any saved page. onStart loads the level bytes from the intent, chooses the
 * starting page, updates the range label and wires the forward and back buttons.
 * onSaveInstanceState records the current page so the next onStart, or a recreated activity,
 * returns to it. Without a "levels" byte array the activity shows a message and finishes.
 */
package sk.dorvaro.hexagon.customlevels.overview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import sk.dorvaro.flowerbuster.R;
import sk.dorvaro.hexagon.customlevels.view.OverviewView;

public class OverviewActivity extends Activity {

    protected OverviewView overviewView;
    /**
     * The page to show on start: -1 until a page was saved, when the intent's is shown.
     */
    protected int startingLevel = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.D);
        overviewView = (OverviewView) findViewById(R.id.bj);

        // The bundle is null on first creation, so startingLevel stays -1 and onStart falls back
        // to the intent's value.
        if (savedInstanceState != null) {
            startingLevel = savedInstanceState.getInt("startingLevel");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the current page for the next start, here or, read back by onCreate, after recreation.
        startingLevel = overviewView.getPageIndex();
        outState.putInt("startingLevel", startingLevel);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (getIntent() == null || getIntent().getByteArrayExtra("levels") == null) {
            Toast.makeText(this, R.string.bC, Toast.LENGTH_LONG).show();
            finish();
        } else {
            overviewView.setLevelData(getIntent().getByteArrayExtra("levels"));
            overviewView.setClickable(true);
            // A saved page wins over the intent. For example, an intent value of 18 shows 18 on a
            // fresh start, but after saving at 27 the activity reopens at 27.
            int startingLevel = this.startingLevel != -1 ? this.startingLevel : getIntent().getIntExtra("startingLevel", 0);
            // A negative intent value is clamped to 0. The index is the zero-based first level of
            // the page, which is why the buttons step it by nine.
            overviewView.setPageIndex(startingLevel >= 0 ? startingLevel : 0);
            ((TextView) findViewById(R.id.cC)).setText(formatLevelRange(overviewView.getPageIndex()));
            overviewView.invalidate();
        }

        // each page shows nine levels
        findViewById(R.id.T).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The label is rebuilt from the index read back from the view, so it always
                // matches what the view holds.
                overviewView.setPageIndex(overviewView.getPageIndex() + 9);
                overviewView.invalidate();
                ((TextView) findViewById(R.id.cC)).setText(formatLevelRange(overviewView.getPageIndex()));
            }            
        });

        findViewById(R.id.O).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overviewView.setPageIndex(overviewView.getPageIndex() - 9);
                overviewView.invalidate();
                ((TextView) findViewById(R.id.cC)).setText(formatLevelRange(overviewView.getPageIndex()));
            }            
        });

        // Reloaded on every onStart and applied to both the pack name and the range label.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Action_Man.ttf");
        // The pack name comes from the default preferences and is empty if it was never stored.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        ((TextView) findViewById(R.id.aQ)).setText(sharedPreferences.getString("custom.packname", ""));
        ((TextView) findViewById(R.id.aQ)).setTypeface(font);
        ((TextView) findViewById(R.id.cC)).setTypeface(font);
    }

    /**
     * Pads both ends to three digits: index 0 gives "001-009" and index 9 gives "010-018". Values
     * over 999 print with more digits.
     */
    protected static String formatLevelRange(int pageIndex) {
        NumberFormat nf = new DecimalFormat("000");
        return nf.format(pageIndex + 1) + "-" + nf.format(pageIndex + 9);
    }
}
