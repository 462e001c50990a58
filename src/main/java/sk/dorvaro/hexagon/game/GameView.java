/*
 * Hosts the game on a SurfaceView: a GameThread starts when the surface is first created and,
 * every 40 ms, takes one lock to run a FrozenGame step and draw the frame. Keys and touches arrive
 * on the UI thread and only set the aim or a fire flag through synchronized methods, so they never
 * land inside a step; the next step consumes the flag. A level manager serves the levels one after
 * another, each shown as a fresh FrozenGame. saveState and restoreState keep the level in play in
 * the default preferences.
 */
package sk.dorvaro.hexagon.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.util.Random;

import sk.dorvaro.hexagon.FrozenBubble;
import sk.dorvaro.hexagon.Prefs;
import sk.dorvaro.hexagon.highscores.HighscoreManager;

/**
 * The game screen. Its GameThread runs the game loop while the surface lives, and takes the keys
 * and touches that the view receives.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Steps of the level in play.
     */
    public static int step;
    /**
     * True from a level's start, its first fire, until its end.
     */
    public static boolean running;

    /**
     * Made with the view so the activity can call it before the surface exists; it is started only
     * once, in surfaceCreated.
     */
    private final GameThread thread;

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        setFocusable(true);
        thread = new GameThread(getHolder());
    }

    public GameThread getThread() {
        return thread;
    }

    /**
     * Plays the given levels from startingLevel; theme 999 marks custom levels.
     */
    public void loadLevels(byte[] levels, int startingLevel, int theme) {
        thread.loadLevels(levels, startingLevel, theme);
    }

    /**
     * Ends the level in play, so that the next fire key moves on to the level then served.
     */
    public void endLevel() {
        thread.endLevel();
    }

    public void cleanUp() {
        thread.cleanUp();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return thread.doKeyDown(keyCode) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the press counts; its x is shifted into board coordinates, matching the shift
        // doDraw applies, while y needs none since the board starts at the view's top.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            thread.doTouch(event.getX() - thread.getBoardLeft(), event.getY());
        }
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A thread starts only once: after cleanUp has ended the loop, a new surface gets no loop.
        if (thread.getState() == Thread.State.NEW) {
            thread.start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public class GameThread extends Thread {
        /**
         * Sleep between steps, so a step comes at most 25 times a second.
         */
        private static final long STEP_MILLIS = 40;
        /**
         * How far aimLeft and aimRight turn the launcher a step, in radians.
         */
        private static final double AIM_STEP = 0.02;
        /**
         * A D-pad press turns the launcher 4 × 0.02 = 0.08 radians.
         */
        private static final int KEY_AIM_STEPS = 4;
        private static final int CUSTOM_THEME = 999;

        private final SurfaceHolder holder;
        private final Random random = new Random();
        private final Paint paint = new Paint();
        /**
         * Written by cleanUp from another thread and read by the loop, hence volatile.
         */
        private volatile boolean alive = true;
        private LevelManager levelManager;
        FrozenGame game;
        private int mode = FrozenBubble.STATE_READY;
        /**
         * Set by input and cleared by the next step, which acts on it once.
         */
        private boolean fire;
        /**
         * Reset by showLevel; step uses it to tell the starting fire from a shot.
         */
        private boolean started;

        private Bitmap background, frozen, gameLost, pauseButton, playButton, skipButton;
        private final Bitmap[] bubbles = new Bitmap[8];
        private final Bitmap[] blindBubbles = new Bitmap[8];
        /**
         * Bubble width in pixels, which scales the whole board; 1 until sprites load, or when the
         * bubble sprite is missing.
         */
        private int size = 1;

        GameThread(SurfaceHolder holder) {
            this.holder = holder;
        }

        /**
         * The view must sit in a FrozenBubble activity, or this cast fails.
         */
        private FrozenBubble getActivity() {
            return (FrozenBubble) getContext();
        }

        /**
         * A sprite that the splash screen cached: the plain set in full screen, else the .stat
         * set.
         */
        private Bitmap loadSprite(String name) {
            String suffix = FrozenBubble.fullscreen ? "" : ".stat";
            File png = new File(getContext().getFilesDir(), name + suffix + ".png");
            // For "mPause" outside full screen this tries mPause.stat.png, then mPause.stat.jpg; a
            // missing file gives null, which drawSprite skips.
            File file = png.exists() ? png : new File(getContext().getFilesDir(), name + suffix + ".jpg");
            return BitmapFactory.decodeFile(file.getPath());
        }

        private void loadSprites() {
            background = loadSprite("mBackground_tech");
            for (int i = 0; i < 8; i++) {
                bubbles[i] = loadSprite("mBubbles-" + i);
                blindBubbles[i] = loadSprite("mBubblesBlind-" + i);
            }
            frozen = loadSprite("mFrozenBubble-");
            gameLost = loadSprite("mGameLost");
            pauseButton = loadSprite("mPause");
            playButton = loadSprite("mPlay");
            skipButton = loadSprite("mSkip");
            size = bubbles[0] != null ? bubbles[0].getWidth() : 1;
        }

        synchronized void loadLevels(byte[] levels, int startingLevel, int theme) {
            levelManager = new LevelManager(levels, startingLevel, getContext(), theme == CUSTOM_THEME, GameView.this);
            // Sprites are loaded before showLevel so that the new FrozenGame gets the real bubble
            // size.
            loadSprites();
            FrozenGame.finished = false;
            FrozenBubble.paused = false;
            showLevel();
        }

        /**
         * Shows the level that the level manager serves; when it serves none, the set is finished.
         */
        private void showLevel() {
            byte[][] level = levelManager.getLevel();
            // Every new level clears the end flags and waits for a fire to start.
            FrozenGame.levelDone = false;
            FrozenGame.gameOver = false;
            started = false;
            running = false;
            if (level == null) {
                FrozenGame.finished = true;
                game = null;
            } else {
                game = new FrozenGame(level, size, random);
            }
        }

        public synchronized void newGame() {
            // Rewinds to the first level and clears the score before showing it.
            LevelManager.resetLevelIndex();
            HighscoreManager.reset();
            FrozenGame.finished = false;
            showLevel();
        }

        public synchronized void setState(int state) {
            mode = state;
        }

        public synchronized void pause() {
            mode = FrozenBubble.STATE_PAUSED;
            HighscoreManager.setPaused(true);
        }

        public int getCurrentLevel() {
            return LevelManager.getCurrentLevel();
        }

        public synchronized void aimLeft(double steps) {
            if (game != null) {
                // aim clamps the result, so repeated presses stop at the launcher's limit.
                game.aim(game.angle - steps * AIM_STEP);
            }
        }

        public synchronized void aimRight(double steps) {
            if (game != null) {
                game.aim(game.angle + steps * AIM_STEP);
            }
        }

        synchronized void endLevel() {
            if (game != null) {
                // Stopping the flying bubble and setting gameOver makes the next fire, in step,
                // show the served level instead of shooting.
                game.flying = false;
            }
            FrozenGame.gameOver = true;
            running = false;
        }

        synchronized boolean doKeyDown(int keyCode) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                aimLeft(KEY_AIM_STEPS);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                aimRight(KEY_AIM_STEPS);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_DPAD_UP:
                fire = true;
                return true;
            default:
                // Other keys return false so the view passes them to its default handling.
                return false;
            }
        }

        float getBoardLeft() {
            // Centres the board: a 480-pixel view with 32-pixel bubbles leaves 112 pixels on each
            // side.
            return (getWidth() - FrozenGame.COLUMNS * size) / 2f;
        }

        private float getButtonTop() {
            // A one-bubble-tall strip around the launcher's row, where the pause and skip buttons
            // are drawn.
            return game == null ? 0 : (float) game.launcherY() - size / 2f;
        }

        /**
         * A touch at a point of the board: the pause and skip buttons, else the fire toward it,
         * which starts a waiting level and then shoots, or, after a level's end, the next level.
         */
        synchronized void doTouch(float x, float y) {
            // Buttons are tested first, so a touch on them never aims or fires; the pause button
            // is in the first column, skip in the last.
            if (game != null && y >= getButtonTop() && y < getButtonTop() + size) {
                if (x >= 0 && x < size) {
                    togglePause();
                    return;
                }
                if (x >= (FrozenGame.COLUMNS - 1) * size && x < FrozenGame.COLUMNS * size) {
                    levelManager.requestNextLevelDialog();
                    return;
                }
            }
            // After a level's end any touch, even while paused, asks for the next level; otherwise
            // a paused game ignores the touch.
            if (FrozenGame.gameOver) {
                fire = true;
            } else if (game != null && mode == FrozenBubble.STATE_READY) {
                game.aimAt(x, y);
                fire = true;
            }
        }

        private void togglePause() {
            // Pausing always centres the layout; resuming moves it to the top only while a level
            // is running, so a waiting level keeps its layout.
            boolean pause = mode != FrozenBubble.STATE_PAUSED;
            mode = pause ? FrozenBubble.STATE_PAUSED : FrozenBubble.STATE_READY;
            FrozenBubble.paused = pause;
            HighscoreManager.setPaused(pause);
            getActivity().showStatus(pause);
            if (pause || running) {
                getActivity().postMessage(pause ? FrozenBubble.MSG_LAYOUT_CENTER : FrozenBubble.MSG_LAYOUT_TOP);
            }
        }

        /**
         * One step of the game loop.
         */
        synchronized void step() {
            // With no game or a finished set, a pending fire is thrown away.
            if (game == null || FrozenGame.finished) {
                fire = false;
                return;
            }
            if (fire) {
                fire = false;
                // After a level's end a fire calls showScore(false, 0) and shows whatever level
                // the manager serves then.
                if (FrozenGame.gameOver) {
                    getActivity().showScore(false, 0);
                    showLevel();
                    return;
                }
                if (mode == FrozenBubble.STATE_READY && !started) {
                    // The first fire on a shown level only starts it.
                    started = true;
                    running = true;
                    HighscoreManager.start();
                    getActivity().postMessage(FrozenBubble.MSG_LAYOUT_TOP);
                } else if (mode == FrozenBubble.STATE_READY && game.shoot()) {
                    HighscoreManager.addShot();
                }
            }
            // Paused or over, the board and the falling bubbles stand still.
            if (mode != FrozenBubble.STATE_READY || FrozenGame.gameOver) {
                return;
            }
            step++;
            int result = game.update();
            // Won or lost, the level stops here and its score is saved once, as gameOver blocks
            // later updates.
            if (result != FrozenGame.PLAYING) {
                running = false;
                FrozenGame.gameOver = true;
                HighscoreManager.save();
                getActivity().postMessage(FrozenBubble.MSG_LAYOUT_CENTER);
            }
            if (result == FrozenGame.WON) {
                FrozenGame.levelDone = true;
                // advanceLevel first: the score is filed under the level before the current one.
                levelManager.advanceLevel();
                levelManager.showHighScore();
                getActivity().showScore(true, (int) HighscoreManager.getCurrent().getScore());
            }
        }

        private void drawSprite(Canvas canvas, Bitmap sprite, double x, double y) {
            if (sprite != null) {
                canvas.drawBitmap(sprite, (float) x - sprite.getWidth() / 2f, (float) y - sprite.getHeight() / 2f, paint);
            }
        }

        private Bitmap getBubble(int colour) {
            return FrozenBubble.getMode() == 1 ? blindBubbles[colour] : bubbles[colour];
        }

        synchronized void doDraw(Canvas canvas) {
            paint.setFilterBitmap(!FrozenBubble.isLowQuality());
            canvas.drawColor(Color.BLACK);
            if (background != null) {
                canvas.drawBitmap(background, null, new Rect(0, 0, getWidth(), getHeight()), paint);
            }
            if (game == null) {
                return;
            }
            canvas.save();
            canvas.translate(getBoardLeft(), 0);
            for (int x = 0; x < FrozenGame.COLUMNS; x++) {
                for (int y = 0; y < FrozenGame.ROWS; y++) {
                    if (game.board[x][y] >= 0) {
                        // Once lost, every board bubble is drawn with the frozen sprite.
                        drawSprite(canvas, game.lost ? frozen : getBubble(game.board[x][y]), game.cellX(x, y), game.cellY(y));
                    }
                }
            }
            for (double[] bubble : game.falling) {
                drawSprite(canvas, getBubble((int) bubble[2]), bubble[0], bubble[1]);
            }
            double launcherX = game.launcherX(), launcherY = game.launcherY();
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(size / 8f);
            canvas.drawLine((float) launcherX, (float) launcherY, (float) (launcherX + Math.sin(game.angle) * size * 1.5),
                    (float) (launcherY - Math.cos(game.angle) * size * 1.5), paint);
            if (game.flying) {
                drawSprite(canvas, getBubble(game.flyColour), game.flyX, game.flyY);
            } else if (!FrozenGame.gameOver) {
                drawSprite(canvas, getBubble(game.current), launcherX, launcherY);
            }
            drawSprite(canvas, getBubble(game.next), launcherX - size * 2, launcherY);
            if (game.lost) {
                drawSprite(canvas, gameLost, launcherX, launcherY / 2);
            }
            drawSprite(canvas, mode == FrozenBubble.STATE_PAUSED ? playButton : pauseButton, size / 2.0, launcherY);
            drawSprite(canvas, skipButton, (FrozenGame.COLUMNS - 0.5) * size, launcherY);
            canvas.restore();
        }

        @Override
        public void run() {
            while (alive) {
                Canvas canvas = null;
                try {
                    // lockCanvas may return null, for example while no surface exists; the step
                    // still runs, only the drawing is skipped.
                    canvas = holder.lockCanvas();
                    // Step and draw share the lock that input methods take, so a frame never shows
                    // a half-applied touch.
                    synchronized (this) {
                        step();
                        if (canvas != null) {
                            doDraw(canvas);
                        }
                    }
                } finally {
                    // Unlocked in finally so the surface is released even if the step throws.
                    if (canvas != null) {
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
                try {
                    sleep(STEP_MILLIS);
                } catch (InterruptedException e) {
                    // An interrupt, which cleanUp sends, ends the loop while it sleeps.
                    return;
                }
            }
        }

        /**
         * Stops the loop and frees the sprites.
         */
        void cleanUp() {
            alive = false;
            interrupt();
            // The loop thread cannot wait for itself; from any other thread, join waits until the
            // loop has left its last step before the sprites are cleared.
            if (isAlive() && currentThread() != this) {
                try {
                    join();
                } catch (InterruptedException ignored) {
                }
            }
            synchronized (this) {
                game = null;
                background = frozen = gameLost = pauseButton = playButton = skipButton = null;
                for (int i = 0; i < 8; i++) {
                    bubbles[i] = blindBubbles[i] = null;
                }
            }
        }

        private String getSaveKey(String name) {
            // When the theme is 999 the keys read as "999theme_saved" and so on, the key the
            // download screen clears.
            return Prefs.getTheme(getContext()) + name;
        }

        /**
         * Saves the level in play under keys prefixed with the theme.
         */
        public synchronized void saveState() {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            // theme_saved is set even when no game is shown, with 0 bubbles left.
            editor.putBoolean(getSaveKey("theme_saved"), true);
            editor.putInt(getSaveKey("BubbleManager-bubblesLeft"), game == null ? 0 : game.count());
            if (game != null) {
                editor.putString(getSaveKey("FrozenGame-board"), game.getBoardText());
                editor.putInt(getSaveKey("FrozenGame-current"), game.current);
                editor.putInt(getSaveKey("FrozenGame-next"), game.next);
                editor.putInt(getSaveKey("FrozenGame-rowOffset"), game.rowOffset);
                editor.putInt(getSaveKey("FrozenGame-shots"), game.shots);
                editor.putLong(getSaveKey("HighscoreManager-seconds"), HighscoreManager.getSeconds());
            }
            editor.commit();
            LevelManager.saveCurrentLevel(getContext());
        }

        /**
         * Brings back what saveState wrote; the level waits for a fire to start it.
         */
        public synchronized void restoreState() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            String board = prefs.getString(getSaveKey("FrozenGame-board"), null);
            // Nothing is restored without a saved board or before loadLevels has shown a level;
            // missing numbers fall back to 0.
            if (board == null || game == null) {
                return;
            }
            LevelManager.loadCurrentLevel(getContext());
            // rowOffset is restored with the board, so cellY places the saved rows where they
            // were.
            game.setBoardText(board);
            game.current = prefs.getInt(getSaveKey("FrozenGame-current"), 0);
            game.next = prefs.getInt(getSaveKey("FrozenGame-next"), 0);
            game.rowOffset = prefs.getInt(getSaveKey("FrozenGame-rowOffset"), 0);
            game.shots = prefs.getInt(getSaveKey("FrozenGame-shots"), 0);
            HighscoreManager.restore(game.shots, prefs.getLong(getSaveKey("HighscoreManager-seconds"), 0));
        }
    }
}
