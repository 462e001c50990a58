/*
 * Hosts the game screen. It reads preferences into static flags, builds a GameView from either
 * custom level bytes passed in the launching intent or the built-in level table for the current
 * theme, and places a banner and an interstitial ad. Other code asks for UI changes through the
 * public request, post and show methods, which send messages to a Handler made with the activity,
 * so score text, pause status, restarts and quitting run on the main thread. Lifecycle callbacks
 * pause the game thread and save its state and current level. Every path that swaps levels cleans
 * up the old view, sets the layout again and takes a fresh thread from the new view.
 */
package sk.dorvaro.hexagon;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

import sk.dorvaro.flowerbuster.R;
import sk.dorvaro.hexagon.game.FrozenGame;
import sk.dorvaro.hexagon.game.GameView;
import sk.dorvaro.hexagon.game.GameView.GameThread;
import sk.dorvaro.hexagon.helper.Constants;
import sk.dorvaro.hexagon.highscores.HighscoreManager;

public class FrozenBubble extends Activity implements SensorEventListener {

    /**
     * Intent action that onNewIntent accepts to start a custom-level game.
     */
    private static final String ACTION_GAME = "sk.flowerdev.hexagon.GAME";

    /**
     * Theme index read from preferences; it selects the level table and prefixes the saved-state
     * keys checked in onCreate.
     */
    public static int theme;
    /**
     * Set on pause and on focus loss, cleared on focus gain and in onStop; onSensorChanged ignores
     * tilt while it is set.
     */
    public static boolean paused;
    /**
     * While set, onWindowFocusChanged leaves the game state and status text untouched.
     */
    public static boolean suspended;

    private SensorManager sensorManager;

    private GameView gameView;
    private GameThread gameThread;

    private AdView adView;

    /**
     * True while the levels came from an intent; it decides which key onPause stores the level
     * under and makes onNewIntent ignore further game intents.
     */
    private boolean customLevels = false;
    /**
     * 1, or -1 when the inverted preference is set; every sensor aim step is multiplied by it.
     */
    private int tiltSign = 1;

    /**
     * 0 normally, 1 when the colorblind preference is set.
     */
    static private int colorMode = 0;
    private static boolean musicOn = true;
    /**
     * The inverse of the rush-mode preference.
     */
    private static boolean lowQuality = false;

    public static boolean soundOn = true;
    public static boolean fullscreen = true;
    public static boolean optionalFeatureEnabled = false;

    public static boolean aimTap;
    public static final int STATE_NONE = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_SHOOT = 3;
    public static final int STATE_FALLING = 4;
    public static final int STATE_LANDED = 5;
    public static final int STATE_POPPING = 6;
    public static final int STATE_CLEARED = 7;
    public static final int STATE_WON = 8;
    public static final int STATE_LOST = 9;
    public static final int STATE_BONUS = 10;
    public static final int STATE_LEVEL_END = 11;
    /**
     * When true, onPause saves the game state; setting it false skips exactly one save, after
     * which onPause sets it back to true.
     */
    public static boolean skipPause = true;
    public static final String PREFS_NAME = "frozenbubble";
    public static final int BUBBLE_TYPE_A = 13;
    public static final int BUBBLE_TYPE_B = 14;
    public static final int BUBBLE_TYPE_C = 15;
    public static final int REQUEST_SELECT_LEVEL = 300;
    public static final int TILT_NONE = 0;
    public static final int TILT_SMALL = 1;
    public static final int TILT_MEDIUM = TILT_SMALL;
    public static final int TILT_LARGE = 2;
    public static final int CHOICE_3 = 3;
    public static final int CHOICE_4 = 4;
    public static final int CHOICE_5 = 5;
    public static final int CHOICE_6 = 6;
    public static final int CHOICE_7 = 7;
    public static final int CHOICE_8 = 8;
    public static final int CHOICE_9 = 9;
    public static final int CHOICE_10 = 10;
    public static final int CHOICE_11 = 11;
    public static final int CHOICE_12 = 12;
    private static final int MSG_SET_STATUS = 500;
    private static final int MSG_RESTART_GAME = 600;
    private static final int MSG_SHOW_SCORE = 700;
    private static final int MSG_HIDE_SCORE = 701;
    /**
     * The arg1 value of MSG_SET_STATUS that shows the paused text; any other value clears the
     * status.
     */
    private static final int STATUS_SHOW = 501;
    private static final int MSG_FINISH = 800;
    /**
     * Public so outside code can pass these two to postMessage to move the ad container.
     */
    public static final int MSG_LAYOUT_CENTER = 801;
    public static final int MSG_LAYOUT_TOP = 802;
    Animation scoreAnimation;
    Animation statusAnimation;
    /**
     * Created along with the activity on the main thread, so every message runs there whichever
     * thread sent it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_SCORE:
                    ((TextView) findViewById(R.id.score_text)).setText(msg.arg1 + "");
                    // Attaching the animation and starting it at once replays it for each new
                    // score.
                    findViewById(R.id.score_text).setAnimation(scoreAnimation);
                    findViewById(R.id.score_text).getAnimation().startNow();
                    break;
                case MSG_HIDE_SCORE:
                    ((TextView) findViewById(R.id.score_text)).setText("");
                    break;
                case MSG_SET_STATUS:
                    if (msg.arg1 == STATUS_SHOW) {
                        ((TextView) findViewById(R.id.status_text)).setText(R.string.status_paused);
                        findViewById(R.id.status_text).setAnimation(statusAnimation);
                        findViewById(R.id.status_text).getAnimation().startNow();
                    } else {
                        ((TextView) findViewById(R.id.status_text)).setText("");
                    }
                    break;
                case MSG_RESTART_GAME:
                    resetGame();

                    break;
                case MSG_FINISH:
                    quitWithToast();
                    break;
                case MSG_LAYOUT_CENTER:
                    // Exceptions are caught and ignored here, so a failed layout change leaves the
                    // ad container as it was.
                    try {
                        RelativeLayout rl = (RelativeLayout) findViewById(R.id.ad_container);
                        rl.setGravity(Gravity.CENTER);
                        float dpi = getResources().getDisplayMetrics().density;
                        // 100dp converted to pixels: a density of 2.0 gives 200.5, which the cast
                        // truncates to 200.
                        int py = (int) (100.0f * dpi + 0.5f);
                        rl.setPadding(0, py, 0, 0);
                    } catch (Exception e) {
                    }
                    break;
                case MSG_LAYOUT_TOP:
                    try {
                        RelativeLayout rl = (RelativeLayout) findViewById(R.id.ad_container);
                        rl.setGravity(Gravity.TOP);
                        rl.setPadding(0, 0, 0, 0);
                    } catch (Exception e) {
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Sets one flag and clears its opposite so the window follows the fullscreen preference, then
     * asks the game view to lay out again for the changed size; gameView must already be assigned.
     */
    private void applyWindowFlags() {
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        gameView.requestLayout();
    }

    public static synchronized int getMode() {
        return colorMode;
    }
    public static synchronized boolean isMusicOn() {
        return musicOn;
    }

    public static synchronized boolean isLowQuality() {
        return lowQuality;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Intent intent = getIntent();

        // These flags are read before any level loads, because loadLevels and the state restore
        // below depend on theme.
        colorMode = Prefs.isColorblind(this) ? 1 : 0;
        lowQuality = !Prefs.isRushModeEnabled(this);
        fullscreen = Prefs.isFullscreen(this);
        musicOn = Prefs.isSoundsEnabled(this);
        theme = Prefs.getTheme(this);
        tiltSign = Prefs.isInverted(this) ? -1 : 1;
        aimTap = Prefs.isAimTapEnabled(this);

        // Custom levels arrive as a byte array under the "levels" extra; a startingLevel of -2,
        // which is also the default when the extra is absent, means resuming at the stored custom
        // level.
        if (intent != null && intent.getExtras() != null
                && intent.getExtras().containsKey("levels")) {
            int customLevelNumber = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE)
                    .getInt("levelCustom", 0);
            int startingLevel = intent.getIntExtra("startingLevel", -2);
            if (startingLevel == -2) {
                startingLevel = customLevelNumber;
            }
            customLevels = true;
            setContentView(R.layout.game);
            gameView = (GameView) findViewById(R.id.game_view);
            gameView.loadLevels(intent.getExtras().getByteArray("levels"), startingLevel, theme);

        } else {
            // Built-in levels start at "selectedLevel" from the default preferences, or 0 if
            // unset.
            int selectedLevel = 0;
            customLevels = false;
            setContentView(R.layout.game);
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            selectedLevel = prefs.getInt("selectedLevel", 0);
            gameView = (GameView) findViewById(R.id.game_view);
            gameView.loadLevels(formatLevelData(theme), selectedLevel, theme);
        }

        // The emulator is registered as a test device for the banner request.
        AdRequest adRequest = new AdRequest
                .Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();

        adView = new AdView(this);

        // Set the AdSize
        adView.setAdSize(AdSize.SMART_BANNER);

        // Set the Ad Unit ID
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        RelativeLayout rl = ((RelativeLayout) findViewById(R.id.ad_container));
        rl.addView(adView);

        // Initiate a generic request to load it with an ad
        adView.loadAd(adRequest);

        // Prepare an Interstitial Ad
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        // Loading again whenever the interstitial closes keeps a new one ready for its next
        // display.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public final void onAdClosed() {
                // Load the next interstitial
                requestInterstitialAd();
            }
        });

        // Load Interstitial Ads
        requestInterstitialAd();

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Action_Man.ttf");
        ((TextView) findViewById(R.id.status_text)).setTypeface(tf);

        ((TextView) findViewById(R.id.score_text)).setTypeface(tf);
        // The thread is taken from the view only after loadLevels has run on it.
        gameThread = gameView.getThread();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Restores only when a save exists for this theme and it recorded bubbles left; otherwise
        // play starts from the loaded level.
        boolean themeSaved = prefs.getBoolean(theme + "theme_saved", false);
        int bubbles = prefs.getInt(theme + "BubbleManager-bubblesLeft", 0);
        if (themeSaved && bubbles != 0) {
            gameThread.restoreState();
        }
        gameView.requestFocus();
        // Called last, once gameView is set, because it relays out the game view.
        applyWindowFlags();

        scoreAnimation = AnimationUtils.loadAnimation(this, R.anim.score_animation);
        statusAnimation = AnimationUtils.loadAnimation(this, R.anim.status_animation);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // skipPause decides whether this pause writes the game state; a false value is consumed
        // here and reset.
        if(skipPause) {
            gameThread.saveState();
        } else {
            skipPause = true;
        }

        gameView.getThread().pause();

        // Custom-level progress goes to "levelCustom", which onCreate and onNewIntent read back as
        // the default starting level; built-in progress goes to "level".
        if (getIntent() != null && customLevels) {
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("levelCustom", gameThread.getCurrentLevel());
            editor.commit();
        } else {
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("level", gameThread.getCurrentLevel());
            editor.commit();
        }

        // Unregisters only when the tilt preference is on, matching the condition under which
        // onStart registered.
        if (Prefs.isTiltEnabled(this)) {
            sensorManager.unregisterListener(this);
        }
        // The activity finishes on every pause, so coming back rebuilds the game in onCreate from
        // saved state.
        finish();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the view's resources, then drops both references so nothing uses the stopped
        // thread.
        if (gameView != null) {
            gameView.cleanUp();
        }

        gameView = null;
        gameThread = null;

        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
    }

    /**
     * With true, checks the ".png" and ".jpg" names, otherwise the ".stat.png" and ".stat.jpg"
     * ones; returns true if the files directory doesn't exist or any name in
     * SplashScreen.imageNames has neither file.
     */
    private boolean hasMissingImages(boolean b) {
        String suffix = b ? ".png" : ".stat.png";
        String altsuffix = b ? ".jpg" : ".stat.jpg";
        File dir = getFilesDir();
        if (dir.exists()) {
            for (int i = 0; i < SplashScreen.imageNames.length; i++) {
                File f = new File(dir, SplashScreen.imageNames[i] + suffix);
                File ff = new File(dir, SplashScreen.imageNames[i] + altsuffix);
                if (!f.exists() && !ff.exists())
                    return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Tells the user images are missing, starts the splash screen and ends this activity.
     */
    private void returnToSplash() {
        Toast t = Toast.makeText(FrozenBubble.this,
                R.string.missing_images,
                Toast.LENGTH_LONG);
        t.show();
        Intent intent = new Intent(FrozenBubble.this,
                SplashScreen.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
        findViewById(R.id.web_link).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse("http://m.flowerdev.example/"));
                startActivity(intent);
            }
        });
        // Both image sets must be complete, so a gap in either one sends the user back.
        if (hasMissingImages(true) || hasMissingImages(false)) {
            returnToSplash();
        }
        // Shows the paused text again if the pause flag is still set from earlier.
        showStatus(paused);


        // Registers for the orientation sensor at the fastest rate; onSensorChanged filters for
        // that sensor type.
        if (Prefs.isTiltEnabled(this)) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            sensorManager.registerListener(this,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                    SensorManager.SENSOR_DELAY_FASTEST
            );
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful level-selection result rebuilds the game; other results are ignored.
        if (requestCode == REQUEST_SELECT_LEVEL && resultCode == RESULT_OK) {
            if (gameView != null) {
                gameView.cleanUp();
            }

            gameView = null;
            gameThread = null;
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // The returned selectedLevel is 1-based, so choosing level 1 stores index 0.
            int level = intent.getExtras().getInt("selectedLevel") - 1;
            editor.putInt("level", level);
            editor.commit();
            // High scores are reset because a new game starts from the chosen level.
            HighscoreManager.reset();
            customLevels = false;
            setContentView(R.layout.game);
            Typeface tf = Typeface
                    .createFromAsset(getAssets(), "fonts/Action_Man.ttf");
            ((TextView) findViewById(R.id.status_text)).setTypeface(tf);
            ((TextView) findViewById(R.id.score_text)).setTypeface(tf);
            gameView = (GameView) findViewById(R.id.game_view);
            gameView.loadLevels(formatLevelData(theme), level, theme);
            gameThread = gameView.getThread();
            gameView.requestFocus();
            applyWindowFlags();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean b) {
        super.onWindowFocusChanged(b);
        // While suspended, focus changes neither pause nor resume the game.
        if (suspended)
            return;

        // Losing focus pauses the thread and shows the paused text; regaining it sets the thread
        // ready and clears the text.
        if (!b) {
            gameThread.setState(STATE_PAUSED);
            paused = true;
        } else {
            paused = false;
            gameThread.setState(STATE_READY);
        }

        showStatus(paused);
        HighscoreManager.setPaused(paused);
    }

    public final void showStatus(boolean b) {
        // Sent through the handler so the status text changes on the main thread even when called
        // from elsewhere.
        Message message = handler.obtainMessage();
        message.what = MSG_SET_STATUS;
        if (b) {
            message.arg1 = STATUS_SHOW;
        } else {
            message.arg1 = -1;
        }

        handler.sendMessage(message);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only intents with ACTION_GAME replace the current game, and only a built-in one; all other
        // intents are ignored, and a custom-level game in play is kept with its view and thread.
        if (intent != null && ACTION_GAME.equals(intent.getAction())) {
            if (customLevels)
                return;
            if (gameView != null) {
                gameView.cleanUp();
            }

            gameView = null;
            gameThread = null;

            // Marking the game as custom makes every later ACTION_GAME intent return early above.
            customLevels = true;
            int customLevelNumber = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE)
                    .getInt("levelCustom", 0);
            int startingLevel = intent.getIntExtra("startingLevel", -2);
            if (startingLevel == -2) {
                startingLevel = customLevelNumber;
            }

            setContentView(R.layout.game);
            gameView = (GameView) findViewById(R.id.game_view);
            gameView.loadLevels(intent.getExtras().getByteArray("levels"), startingLevel, theme);
            gameThread = gameView.getThread();
            // Unlike onCreate, this path never restores saved state and starts a new game at once.
            gameThread.newGame();
            gameView.requestFocus();
            applyWindowFlags();
        }
    }

    // Splits the raw level table into rows of alternating 8 and 7 cells, one level per 75 cells
    private static byte[] formatLevelData(int n) {
        byte originalLevels[] = Constants.getTableBytes(n);

        int inputLevelSize = originalLevels.length;
        // Each 75-cell level becomes 10 rows of 8 and 7 cells, with a newline after each row plus
        // one more for the level: 75 + 11 = 86 bytes; the + 1 leaves a final byte that stays zero.
        int levelSize = inputLevelSize / 75 * 86 + 1;
        byte returnedLevels[] = new byte[levelSize];

        boolean even = true;
        int lineLength = 0;
        int output = 0;
        int cellCount = 0;

        for (int i = 0; i < inputLevelSize; i++) {
            cellCount++;
            returnedLevels[output++] = originalLevels[i];
            // Rows alternate between 8 and 7 cells, and each finished row ends with a newline.
            if (even) {
                if (cellCount == 8) {
                    returnedLevels[output++] = '\n';
                    cellCount = 0;
                    even = !even;
                }
            } else {
                if (cellCount == 7) {
                    returnedLevels[output++] = '\n';
                    cellCount = 0;
                    even = !even;
                }
            }

            lineLength++;
            // The 75th cell also ends a 7-cell row, so this adds a second newline, leaving a blank
            // line between levels, and the next level starts again with an 8-cell row.
            if (lineLength == 75) {
                returnedLevels[output++] = '\n';
                cellCount = 0;
                even = true;
                lineLength = 0;
            }
        }

        return returnedLevels;
    }

    /**
     * Rebuilds the game from level 0 of the built-in table, with high scores reset and custom
     * levels dropped.
     */
    private void resetGame() {
        if (gameView != null) {
            gameView.cleanUp();
        }

        gameView = null;
        gameThread = null;
        HighscoreManager.reset();
        customLevels = false;
        setContentView(R.layout.game);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Action_Man.ttf");
        ((TextView) findViewById(R.id.status_text)).setTypeface(tf);
        ((TextView) findViewById(R.id.score_text)).setTypeface(tf);
        // The theme is read again, so a theme changed in preferences takes effect on restart.
        theme = Prefs.getTheme(this);


            gameView = (GameView) findViewById(R.id.game_view);
            gameView.loadLevels(formatLevelData(theme), 0, theme);

        gameThread = gameView.getThread();
        gameView.requestFocus();
        applyWindowFlags();
        // Clears the shared finished flag so the new game isn't treated as already over.
        FrozenGame.finished = false;

    }

    /**
     * Pauses the thread and sets the flag at once, then leaves the rebuild to the handler, which
     * runs resetGame later on the main thread.
     */
    public final void requestRestart() {
        gameThread.setState(FrozenBubble.STATE_PAUSED);
        paused = true;
        Message msg = Message.obtain();
        msg.what = MSG_RESTART_GAME;
        handler.sendMessage(msg);
    }

    /**
     * Posts MSG_FINISH, so the toast and finish run on the main thread.
     */
    public final void requestFinish() {
        Message msg = Message.obtain();
        msg.what = MSG_FINISH;
        handler.sendMessage(msg);
    }

    private void quitWithToast() {
        Toast t = Toast.makeText(FrozenBubble.this,
                R.string.finish_message,
                Toast.LENGTH_LONG);
        t.show();
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        // Cleared here so that a pause caused by leaving the screen doesn't carry into the next
        // start.
        paused = false;
    }

    /**
     * Lets outside code post any handler code, such as MSG_LAYOUT_CENTER or MSG_LAYOUT_TOP.
     */
    public final void postMessage(int msgEnum) {
        Message msg = Message.obtain();
        msg.what = msgEnum;
        handler.sendMessage(msg);

    }

    @Override
    public void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }
    }

    public static InterstitialAd interstitialAd;

    /**
     * Static because the ad listener calls it; it relies on interstitialAd being assigned first.
     */
    private static void requestInterstitialAd() {
        AdRequest adRequest = new AdRequest
                .Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Tilt is ignored while paused and for any other sensor type.
        if (event.sensor.getType() != Sensor.TYPE_ORIENTATION || paused) {
            return;
        }

        // values[2] is the roll in degrees; rolls between -8 and 8 leave the aim unchanged, and a
        // roll of 20 calls aimLeft(1.0), or aimLeft(-1.0) when inverted.
        if (event.values[2] > 30) {
            gameView.getThread().aimLeft(2.0 * tiltSign);
        } else if (event.values[2] > 15) {
            gameView.getThread().aimLeft(1.0 * tiltSign);
        } else if (event.values[2] > 8) {
            gameView.getThread().aimLeft(.5 * tiltSign);
        } else if (event.values[2] < -30) {
            gameView.getThread().aimRight(2.0 * tiltSign);
        } else if (event.values[2] < -15) {
            gameView.getThread().aimRight(1.0 * tiltSign);
        } else if (event.values[2] < -8) {
            gameView.getThread().aimRight(.5 * tiltSign);
        }
    }

    /**
     * When b is true the score n is shown and animated; when b is false the score text is cleared.
     * Either way the change goes through the handler.
     */
    public final void showScore(boolean b, int n) {
        Message message = handler.obtainMessage();
        if (b) {
            message.what = MSG_SHOW_SCORE;
            message.arg1 = n;
        } else {
            message.what = MSG_HIDE_SCORE;
        }

        handler.sendMessage(message);
    }

}
