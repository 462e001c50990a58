/*
 * Drives the game through Robolectric in two ways: as whole screens opened from the menu and fed
 * synthetic touches and key presses, and as bare FrozenGame boards played shot by shot. The test
 * never runs the view's loop. Instead, thread() hooks a listener that steps the GameThread once
 * per key release, and land() and play() step or update by hand until the flying bubble stops.
 * Board texts are 96 characters, 8 to a row over 12 rows, with '-' for an empty cell, and
 * board[column][row] indexes the same cells. Flags such as GameView.running, FrozenBubble.paused
 * and FrozenGame.gameOver are static, so asserts read them from the classes rather than from a
 * game.
 */
package sk.dorvaro.hexagon.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import sk.dorvaro.flowerbuster.R;
import sk.dorvaro.hexagon.FrozenBubble;
import sk.dorvaro.hexagon.MenuActivity;
import sk.dorvaro.hexagon.Prefs;
import sk.dorvaro.hexagon.Screens;
import sk.dorvaro.hexagon.customlevels.MenuCustomGameActivity;
import sk.dorvaro.hexagon.highscores.HighscoreManager;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /** The game screen that the menu's new game button opens, with the sprites cached. */
    public static FrozenBubble newGame() throws InterruptedException {
        MenuActivity menu = (MenuActivity) Screens.start();
        Screens.click(menu, R.id.P);
        return Screens.next(menu);
    }

    /**
     * Goes through thread(), so reading the board also installs the stepping key listener on the
     * view.
     */
    public static String boardOf(Activity game) {
        return thread(game).game.getBoardText();
    }

    /** The game's thread, which from now on steps after each key the view takes, as its running loop would. */
    static GameView.GameThread thread(Activity game) {
        GameView view = game.findViewById(R.id.game_view);
        // A view holds only one key listener, so calling thread() again replaces this one rather
        // than stepping twice per key. Android offers a key to this listener before the view's own
        // handler, and returning false passes it on, so the step runs just before the view handles
        // the release.
        view.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                view.getThread().step();
            }
            return false;
        });
        return view.getThread();
    }

    /** Runs the game loop until the flying bubble lands. */
    static void land(GameView.GameThread thread) {
        // The i == 0 term forces one step even when flying is false at the start. The limit of 300
        // steps ends the loop if the bubble never lands, which leaves the caller's asserts to
        // fail. Idling the main looper afterwards runs what the game posted to the UI thread,
        // which the later asserts on dialogs and text views read.
        for (int i = 0; i < 300 && (i == 0 || thread.game.flying); i++) {
            thread.step();
        }
        ShadowLooper.idleMainLooper();
    }

    static void touch(Activity game, double boardX, double y) {
        GameView view = game.findViewById(R.id.game_view);
        // Callers give x relative to the board, so the board's left edge is added to reach view
        // coordinates; y is passed unchanged.
        float x = (float) boardX + view.getThread().getBoardLeft();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, (float) y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, (float) y, 0));
    }

    static void key(Activity game, int keyCode) {
        GameView view = game.findViewById(R.id.game_view);
        // With the listener from thread() in place, the release also steps the thread once, so one
        // key() call both delivers the key and advances the game.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Leaves two bubbles of one colour at the top left, so that one shot there wins. */
    static void oneShotFromWinning(GameView.GameThread thread) {
        FrozenGame game = thread.game;
        // "00" fills columns 0 and 1 of row 0 and the 94 dashes empty the rest of the 96 cells.
        // With current set to colour 0, a shot at column 2 of row 0 lands as the third of that
        // colour.
        game.setBoardText("00" + "-".repeat(94));
        game.current = 0;
        game.aimAt(game.cellX(2, 0), game.cellY(0));
    }

    static FrozenGame board(String text) {
        // An 8 by 12 array matching the 96-character text, and a Random seeded with 3 so that the
        // colours the game draws repeat from run to run.
        FrozenGame game = new FrozenGame(new byte[8][12], 40, new Random(3));
        // Padding with 96 dashes and then cutting to 96 lets a caller give only the top rows:
        // board("") is empty, and "---44---" fills only row 0.
        game.setBoardText((text + "-".repeat(96)).substring(0, 96));
        return game;
    }

    /**
     * Angle 0 points straight up from the launcher and positive angles lean right, as the popping
     * test's atan2 of horizontal over upward distance shows.
     */
    static int play(FrozenGame game, int colour, double angle) {
        game.current = colour;
        game.aim(angle);
        // shoot() must accept the shot. update() then runs at least once and keeps running until
        // flying clears, and its last result (PLAYING, WON or LOST) is returned.
        assertTrue(game.shoot());
        int result;
        do {
            result = game.update();
        } while (game.flying);
        return result;
    }

    @Test
    public void aLevelPlaysWithTouchAndKeysAndPauses() throws Exception {
        FrozenBubble activity = newGame();
        GameView.GameThread thread = thread(activity);
        FrozenGame game = thread.game;
        // The first four rows of the first level; the game is not running until the first input.
        assertEquals("33333333-222222211111111-0000000", game.getBoardText().substring(0, 32));
        assertFalse(GameView.running);

        // The first touch only starts the level; the next, up and to the right, shoots there: the
        // bubble sticks under the right of row 3.
        game.current = 5;
        touch(activity, game.size * 7, game.cellY(4));
        thread.step();
        assertTrue(GameView.running);
        assertEquals(0, game.shots);
        touch(activity, game.size * 7, game.cellY(4));
        land(thread);
        assertEquals(1, game.shots);
        assertEquals(5, game.board[7][4]);

        // Keys turn the launcher and fire.
        double angle = game.angle;
        // Each key() also steps the game once. One press right only undoes the press left, so two
        // are needed to pass the starting angle.
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(game.angle < angle);
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(game.angle > angle);
        // The centre key fires. The high score record counts the same two shots as the game.
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        land(thread);
        assertEquals(2, game.shots);
        assertEquals(2, HighscoreManager.getCurrent().getShots());

        // The pause button stops play and the clock; a second touch goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // x = size / 2 at the launcher's height is the bottom left spot this test taps to pause.
        // Idling the main looper lets the status text update before it is read.
        touch(activity, game.size / 2.0, game.launcherY());
        ShadowLooper.idleMainLooper();
        assertTrue(FrozenBubble.paused);
        assertEquals(activity.getString(R.string.status_paused), ((TextView) activity.findViewById(R.id.status_text)).getText());
        // The seconds stay the same over 20 paused seconds. After the second tap at the same spot,
        // 5 idle seconds add exactly 5, so the paused time never counted.
        long seconds = HighscoreManager.getSeconds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(seconds, HighscoreManager.getSeconds());
        touch(activity, game.size * 4, game.cellY(5));
        thread.step();
        assertEquals("no shot while paused", 2, game.shots);
        touch(activity, game.size / 2.0, game.launcherY());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(seconds + 5, HighscoreManager.getSeconds());
        assertEquals("", ((TextView) activity.findViewById(R.id.status_text)).getText().toString());

        // Moved down to just above the bottom row, the next bubble sticks there: the level is lost,
        // frozen, and the fire key shows it again, which the next starts and the one after shoots.
        game.setBoardText("33333333" + "-".repeat(88));
        game.rowOffset = 10;
        game.current = 5;
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        land(thread);
        // gameOver is static on FrozenGame while lost belongs to this game; the view stops running
        // once the level is lost.
        assertTrue(FrozenGame.gameOver);
        assertTrue(game.lost);
        assertFalse(GameView.running);
        // From here the game is read through thread.game again rather than through game, and after
        // the restart it shows rowOffset 0 and the level's starting board.
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        thread.step();
        assertFalse(FrozenGame.gameOver);
        assertEquals(0, thread.game.rowOffset);
        assertEquals("33333333-222222211111111-0000000", thread.game.getBoardText().substring(0, 32));
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(GameView.running);
        assertEquals(0, thread.game.shots);
        // shots rises to 1 on the key itself, because key() also steps the game.
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(1, thread.game.shots);
    }

    @Test
    public void continueBringsBackTheLeftGameAndOffersTheSelector() throws Exception {
        FrozenBubble activity = newGame();
        GameView.GameThread thread = thread(activity);
        // Colour 6 is set, the first key starts the level and the second fires. The seven idle
        // seconds after landing must come back with the game.
        thread.game.current = 6;
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        land(thread);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        String board = thread.game.getBoardText();
        int next = thread.game.next;
        // Leaving the screen must keep the game. The menu is then opened afresh by its intent
        // action, so it reads what was kept.
        Screens.leave(activity);

        MenuActivity menu = Screens.open(new Intent("sk.dorvaro.flowerbuster.MENU"));
        Screens.click(menu, R.id.U);
        Screens.clickInDialog(R.id.R);
        FrozenBubble again = Screens.next(menu);
        FrozenGame restored = thread(again).game;
        assertEquals(board, restored.getBoardText());
        assertEquals(next, restored.next);
        assertEquals(1, restored.shots);
        assertEquals(7, HighscoreManager.getSeconds());

        // The second time, the dialog's D leads to the selector's intent instead of a game.
        Screens.click(menu, R.id.U);
        Screens.clickInDialog(R.id.D);
        assertEquals("sk.dorvaro.flowerbuster.SELECTOR", Screens.nextIntent(menu).getAction());
    }

    @Test
    public void theSkipButtonSpendsASkipOrSaysWhyNot() throws Exception {
        FrozenBubble activity = newGame();
        GameView.GameThread thread = thread(activity);
        FrozenGame game = thread.game;
        // size * 7.5 at the launcher's height is the bottom right spot this test taps. With no
        // skips, it only brings the bw message.
        touch(activity, game.size * 7.5, game.launcherY());
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.bw), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // With two skips the game asks first, showing the count in cE. Confirming with R spends
        // one, and the step loads level 1, whose board opens with 00112233.
        Prefs.addSkips(activity, 2);
        touch(activity, game.size * 7.5, game.launcherY());
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.ce, 2), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.cE)).getText());
        Screens.clickInDialog(R.id.R);
        thread.step();
        assertEquals(1, Prefs.getSkipsCount(activity));
        assertEquals(1, LevelManager.getCurrentLevel());
        assertEquals("00112233", thread.game.getBoardText().substring(0, 8));

        // At level 11, which ScoresTest plays as the theme's last, the skip is refused with
        // message T and no skip is spent.
        LevelManager.setCurrentLevel(11);
        touch(activity, game.size * 7.5, game.launcherY());
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.T), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(1, Prefs.getSkipsCount(activity));
    }

    @Test
    public void theInstalledPackPlaysAndKeepsItsProgress() throws Exception {
        Activity menu = Screens.start();
        // The pack text is three header lines and a blank line, then levels separated by blank
        // lines, each as rows of board text. Here level one is "00------" over "-------" and level
        // two is "11111111". The preferences repeat the name, the author and the level count, 2.
        FileOutputStream pack = menu.openFileOutput(sk.dorvaro.hexagon.customlevels.LevelManager.PACK_FILE, Context.MODE_PRIVATE);
        pack.write("Pack\nMe\n2026-12-01\n\n00------\n-------\n\n11111111\n".getBytes());
        pack.close();
        PreferenceManager.getDefaultSharedPreferences(menu).edit().putString("custom.packname", "Pack")
                .putString("custom.author", "Me").putInt("custom.levels", 2).commit();

        Screens.click(menu, R.id.K);
        MenuCustomGameActivity custom = Screens.next(menu);
        Screens.click(custom, R.id.U);
        FrozenBubble activity = Screens.next(custom);
        GameView.GameThread thread = thread(activity);
        assertEquals("00------", thread.game.getBoardText().substring(0, 8));
        // The pack's first board is swapped for the one-shot-from-winning board; the two fire keys
        // start the level and shoot.
        oneShotFromWinning(thread);
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        land(thread);
        assertTrue(FrozenGame.levelDone);
        // levelCustom in the frozenbubble preferences is 1 after the pack's level 0 is won. Q on
        // the result dialog and a step then load the pack's second level.
        assertEquals(1, activity.getSharedPreferences("frozenbubble", 0).getInt("levelCustom", 0));
        Screens.clickInDialog(R.id.Q);
        thread.step();
        assertEquals("11111111", thread.game.getBoardText().substring(0, 8));
    }

    @Test
    public void settingsAreStoredAndReadByTheGame() throws Exception {
        Activity menu = Screens.start();
        Screens.click(menu, R.id.S);
        Prefs prefs = Screens.next(menu);
        ShadowLooper.idleMainLooper();
        PreferenceScreen screen = ((PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content))
                .getPreferenceScreen();
        // Each onItemClick toggles one preference, as a tap on its row would, and the game started
        // below reads the toggled values.
        for (String key : Arrays.asList("rush_mode", "fullscreen", "colorblind", "tilt", "invert", "aim_tap", "sounds")) {
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                if (screen.getPreference(i).getKey().equals(key)) {
                    screen.onItemClick(null, null, i, 0);
                }
            }
        }
        assertTrue(Prefs.isColorblind(prefs));
        assertFalse(Prefs.isFullscreen(prefs));

        // The orientation sensor is added before the game starts, so the game can register on it
        // with tilt on; hasListener checks that it did.
        SensorManager sensors = (SensorManager) menu.getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        Screens.click(menu, R.id.P);
        FrozenBubble activity = Screens.next(menu);
        assertEquals(1, FrozenBubble.getMode());
        assertTrue(FrozenBubble.isLowQuality());
        assertFalse(FrozenBubble.fullscreen);
        assertFalse(FrozenBubble.isMusicOn());
        assertFalse(FrozenBubble.aimTap);
        assertTrue(shadowOf(sensors).hasListener(activity));
        // Rolled right aims left, but the inverted tilt turns the launcher right.
        FrozenGame game = thread(activity).game;
        // The third value of an orientation event is its roll.
        activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] { 0, 0, 20 }).build());
        assertTrue(game.angle > 0);
    }

    @Test
    public void shotsFlyBounceOffTheWallsAndStickInTheNearestFreeCell() {
        FrozenGame game = board("");
        // 0.05 rad leans a little right of straight up, so on an empty board the bubble sticks in
        // column 4 of row 0 and play goes on.
        assertEquals(FrozenGame.PLAYING, play(game, 2, 0.05));
        assertEquals(2, game.board[4][0]);

        game = board("");
        // -0.6 rad leans far enough left to reach the left wall. After the bounce dx is positive,
        // and the one bubble sits in row 0, the first 8 characters.
        play(game, 3, -0.6);
        assertTrue("it came back from the left wall", game.dx > 0);
        assertEquals(1, game.count());
        assertTrue(game.getBoardText().substring(0, 8).contains("3"));

        // A lone bubble in row 5, straight above the launcher, stops the shot below it.
        game = board("-".repeat(40) + "----4---");
        play(game, 1, 0);
        assertTrue(game.board[3][6] == 1 || game.board[4][6] == 1);
    }

    @Test
    public void threeOfAColourPopAndWhatHangsFromThemFalls() {
        // Two 0s at the top left hold a 1 and a 2 below them; a 5 hangs at the top right.
        FrozenGame game = board("00-----5" + "-1------" + "2-------");
        // next is set to 0, a colour the shot clears, so both launcher colours must change to 5,
        // the only colour left.
        game.next = 0;
        // The 0 lands in column 2 of row 0 beside the two 0s. The three pop, and the 1 and 2 that
        // hung from them drop: 3 + 2 = 5 falling bubbles.
        assertEquals(FrozenGame.PLAYING, play(game, 0, Math.atan2(game.cellX(2, 0) - game.launcherX(), game.launcherY() - game.cellY(0))));
        assertEquals("-------5" + "-".repeat(88), game.getBoardText());
        assertEquals(5, game.falling.size());
        assertEquals("the launcher takes colours still on the board", 5, game.current);
        assertEquals(5, game.next);
        // 100 updates are enough for every falling bubble to leave the list.
        for (int i = 0; i < 100; i++) {
            game.update();
        }
        assertTrue(game.falling.isEmpty());

        // Two bubbles of a colour make no group; with a third the board is empty and won.
        game = board("---44---");
        assertEquals(FrozenGame.PLAYING, play(game, 5, 0.05));
        assertEquals(3, game.count());
        game = board("---44---");
        assertEquals(FrozenGame.WON, play(game, 4, 0.05));
    }

    @Test
    public void theBoardMovesDownEveryEightShotsAndIsLostAtTheBottom() {
        FrozenGame game = board("");
        // shot % 2 alternates colours 1 and 0, so no three of a colour meet and nothing pops.
        // rowOffset stays 0 for seven shots and becomes 1 on the eighth.
        for (int shot = 1; shot <= 8; shot++) {
            assertEquals(FrozenGame.PLAYING, play(game, shot % 2, 0));
            assertEquals(shot == 8 ? 1 : 0, game.rowOffset);
        }
        // One row down, the centre of row 0 sits one rowHeight lower, at rowHeight + size / 2.
        assertEquals(game.rowHeight + game.size / 2.0, game.cellY(0), 0.01);
        assertEquals(FrozenGame.PLAYING, play(game, 0, 0));
        // Two more shots still leave the game playing; the eleventh shot in the column reaches the
        // bottom row and loses.
        assertEquals(FrozenGame.PLAYING, play(game, 1, 0));
        assertFalse(game.lost);
        assertEquals("a bubble sticks in the bottom row", FrozenGame.LOST, play(game, 0, 0));
        assertTrue(game.lost);
    }
}
