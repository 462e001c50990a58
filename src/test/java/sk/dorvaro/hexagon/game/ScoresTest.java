/*
 * Checks scoring, the prompts around a saved game, the level selector, result dialogs, themes and
 * achievements, using GameTest's helpers to play. win() starts the level if needed, fires the one
 * shot that wins and idles the main looper's clock for the given seconds before the bubble lands,
 * so each result's time and score are fixed. A score is 700, less 5 a shot, plus 180 less the
 * seconds while that is above 0: one shot in 0 s gives 695 + 180 = 875. DB calls take the level
 * before the theme, and HighScore takes shots, time and score in that order.
 */
package sk.dorvaro.hexagon.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;

import sk.dorvaro.flowerbuster.R;
import sk.dorvaro.hexagon.FrozenBubble;
import sk.dorvaro.hexagon.MenuActivity;
import sk.dorvaro.hexagon.Prefs;
import sk.dorvaro.hexagon.Screens;
import sk.dorvaro.hexagon.helper.Achievements;
import sk.dorvaro.hexagon.highscores.DB;
import sk.dorvaro.hexagon.highscores.HighScore;
import sk.dorvaro.hexagon.highscores.HighscoreManager;
import sk.dorvaro.hexagon.overview.OverviewActivity;

@RunWith(RobolectricTestRunner.class)
public class ScoresTest {

    /**
     * Dialog and Activity each have findViewById but share no supertype with it, so the screen is
     * cast to whichever it is.
     */
    static String text(Object screen, int id) {
        View view = screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((Activity) screen).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    static void wait(int seconds) {
        // Idling the paused main looper moves the clock that HighscoreManager's seconds follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Wins the level in play with one shot, after the given seconds. */
    public static Dialog win(FrozenBubble activity, int seconds) {
        GameView.GameThread thread = GameTest.thread(activity);
        // A level that is not running takes its first fire key as a start rather than a shot.
        if (!GameView.running) {
            GameTest.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        }
        GameTest.oneShotFromWinning(thread);
        GameTest.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // The clock moves after firing and before landing, so the won level's time is the given
        // seconds.
        wait(seconds);
        GameTest.land(thread);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aNewGameOverASaveIsConfirmedAndClearsTheThemesScores() throws Exception {
        MenuActivity menu = (MenuActivity) Screens.start();
        // Level 0 of theme 1 gets a score and theme 1 is marked saved at level 5. The menu is then
        // opened afresh so it reads both, and starting a game first asks with cL.
        DB.saveScore(menu, 0, 1, new HighScore(3, 20, 845));
        PreferenceManager.getDefaultSharedPreferences(menu).edit().putBoolean("1theme_saved", true).putInt("selectedLevel", 5).commit();
        menu = Screens.open(new Intent("sk.dorvaro.flowerbuster.MENU"));
        Screens.click(menu, R.id.P);
        assertEquals(menu.getString(R.string.cL), text(ShadowDialog.getLatestDialog(), R.id.cU));
        // Confirming with R starts theme 1 from level 0 and clears both the level's score and the
        // theme's total.
        Screens.clickInDialog(R.id.R);
        FrozenBubble game = Screens.next(menu);
        assertEquals(1, Prefs.getTheme(game));
        assertEquals(0, LevelManager.getCurrentLevel());
        assertEquals(0, DB.getScore(game, 0, 1));
        assertEquals(0, DB.getLevelScore(game, 1));
    }

    @Test
    public void theSelectorPagesShowsALevelsStatsAndPlaysIt() throws Exception {
        MenuActivity menu = (MenuActivity) Screens.start();
        // 2 shots in 30 s give 700 - 10 + 150 = 840, the theme total shown in aQ.
        DB.saveScore(menu, 0, 1, new HighScore(2, 30, 840));
        PreferenceManager.getDefaultSharedPreferences(menu).edit().putBoolean("1theme_saved", true).commit();
        menu = Screens.open(new Intent("sk.dorvaro.flowerbuster.MENU"));
        Screens.click(menu, R.id.U);
        Screens.clickInDialog(R.id.D);
        OverviewActivity selector = Screens.next(menu);
        // Each page labels nine levels. T moves to 010-018 and is then disabled, and O goes back.
        assertEquals("001-009", text(selector, R.id.cC));
        assertEquals(menu.getString(R.string.bk, 840), text(selector, R.id.aQ));
        Screens.click(selector, R.id.T);
        assertEquals("010-018", text(selector, R.id.cC));
        assertFalse(selector.findViewById(R.id.T).isEnabled());
        Screens.click(selector, R.id.O);
        assertEquals("001-009", text(selector, R.id.cC));

        View grid = selector.findViewById(R.id.bj);
        // A tap at (10, 10) hits the grid's first cell, shown as level 1 and played as level 0.
        // Its stats dialog splits the saved 840 into 690 for the shots and 150 for the time.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        Dialog stats = ShadowDialog.getLatestDialog();
        assertEquals(menu.getString(R.string.bA, 1), text(stats, R.id.cd));
        assertEquals(menu.getString(R.string.R, 2), text(stats, R.id.cF));
        assertEquals(menu.getString(R.string.cB, "00:00:30"), text(stats, R.id.cL));
        assertEquals(menu.getString(R.string.bW, 690), text(stats, R.id.cJ));
        assertEquals(menu.getString(R.string.cA, 150), text(stats, R.id.cM));
        assertEquals(menu.getString(R.string.bY, 840), text(stats, R.id.cK));
        // R in the stats dialog plays that level, whose board opens with 33333333.
        Screens.clickInDialog(R.id.R);
        FrozenBubble game = Screens.next(selector);
        assertEquals(0, LevelManager.getCurrentLevel());
        assertEquals("33333333", GameTest.thread(game).game.getBoardText().substring(0, 8));
    }

    @Test
    public void continueAndTheSelectorKeepTheThemeThatIsSaved() throws Exception {
        // A custom pack played before any built-in game is saved under the default theme, 0.
        MenuActivity menu = (MenuActivity) Screens.start();
        PreferenceManager.getDefaultSharedPreferences(menu).edit().putBoolean("0theme_saved", true).commit();
        menu = Screens.open(new Intent("sk.dorvaro.flowerbuster.MENU"));
        Screens.click(menu, R.id.U);
        Screens.clickInDialog(R.id.R);
        assertEquals(0, Prefs.getTheme(Screens.next(menu)));
        Screens.click(menu, R.id.U);
        Screens.clickInDialog(R.id.D);
        OverviewActivity selector = Screens.next(menu);
        View grid = selector.findViewById(R.id.bj);
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // The same tap and R as in the selector test must also start the game in theme 0.
        Screens.clickInDialog(R.id.R);
        assertEquals(0, Prefs.getTheme(Screens.next(selector)));
    }

    @Test
    public void aWonLevelShowsItsResultKeepsTheBestAndGoesOn() throws Exception {
        FrozenBubble activity = GameTest.newGame();
        // With no seconds passed, 1 shot gives 695 and the full bonus of 180, 875 in all. As the
        // first win, it shows cI and cG, and cH holds the best so far, 875.
        Dialog result = win(activity, 0);
        assertEquals(activity.getString(R.string.R, 1), text(result, R.id.cF));
        assertEquals(activity.getString(R.string.cB, "00:00:00"), text(result, R.id.cL));
        assertEquals(activity.getString(R.string.bW, 695), text(result, R.id.cJ));
        assertEquals(activity.getString(R.string.cA, 180), text(result, R.id.cM));
        assertEquals(activity.getString(R.string.bY, 875), text(result, R.id.cK));
        assertEquals(activity.getString(R.string.bX, 875), text(result, R.id.cH));
        assertEquals(View.VISIBLE, result.findViewById(R.id.cI).getVisibility());
        assertEquals("875 earns an achievement", View.VISIBLE, result.findViewById(R.id.cG).getVisibility());
        assertEquals(4, Prefs.getSkipsCount(activity));
        assertEquals(875, DB.getScore(activity, 0, 1));
        assertEquals("875", text(activity, R.id.score_text));

        // Replayed and won worse, the level keeps its best score.
        Screens.clickInDialog(R.id.V);
        result = win(activity, 100);
        assertEquals(activity.getString(R.string.bY, 775), text(result, R.id.cK));
        assertEquals(View.GONE, result.findViewById(R.id.cI).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.cG).getVisibility());
        assertEquals(activity.getString(R.string.bX, 875), text(result, R.id.cH));
        assertEquals(875, DB.getScore(activity, 0, 1));

        // Next shows the next level as it is given, with no shot fired; the player's fire shoots.
        Screens.clickInDialog(R.id.Q);
        FrozenGame next = GameTest.thread(activity).game;
        assertEquals(1, LevelManager.getCurrentLevel());
        assertEquals(0, next.shots);
        assertFalse(next.flying);
        assertEquals("00112233", next.getBoardText().substring(0, 8));
        assertEquals("", text(activity, R.id.score_text));
        GameTest.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(1, next.shots);
    }

    @Test
    public void theLastLevelFinishesTheThemeUnlocksTheNextAndStartsAgain() throws Exception {
        MenuActivity menu = (MenuActivity) Screens.start();
        // Theme 1 at level 11 is opened straight through the game's intent action. Winning after
        // 200 seconds earns no time bonus.
        PreferenceManager.getDefaultSharedPreferences(menu).edit().putInt("theme", 1).putInt("selectedLevel", 11).commit();
        FrozenBubble activity = Screens.open(new Intent("sk.dorvaro.flowerbuster.GAME"));
        Dialog result = win(activity, 200);
        // cU holds bi for the finished theme. Q then shows bJ, theme 2 becomes unlocked, and the
        // theme starts again at level 0 with finished cleared.
        assertEquals(menu.getString(R.string.bi), text(result, R.id.cU));
        assertEquals("finishing a theme earns an achievement", View.VISIBLE, result.findViewById(R.id.cG).getVisibility());
        Screens.clickInDialog(R.id.Q);
        assertEquals(menu.getString(R.string.bJ), text(ShadowDialog.getLatestDialog(), R.id.cE));
        assertEquals(2, Prefs.getMaxThemeUnlocked(menu));
        GameView.GameThread restarted = GameTest.thread(activity);
        assertEquals(0, LevelManager.getCurrentLevel());
        assertEquals("33333333", restarted.game.getBoardText().substring(0, 8));
        assertFalse(FrozenGame.finished);
    }

    @Test
    public void theScoreIs700Less5AShotWithABonusUpTo180Seconds() {
        // reset and start give a fresh record. Four shots take 700 down to 680, and the bonus is
        // 180 less the seconds: 1 at 179 s, 0 at 180 s, still 0 at 200 s.
        HighscoreManager.reset();
        HighscoreManager.start();
        for (int i = 0; i < 4; i++) {
            HighscoreManager.addShot();
        }
        wait(179);
        assertEquals(681, HighscoreManager.getCurrent().getScore());
        wait(1);
        assertEquals(680, HighscoreManager.getCurrent().getScore());
        wait(20);
        assertEquals(680, HighscoreManager.getCurrent().getScore());
        assertEquals(200, HighscoreManager.getCurrent().getTime());
        HighscoreManager.save();
        wait(60);
        assertEquals("the record stopped", 200, HighscoreManager.getCurrent().getTime());
        HighscoreManager.load();
        assertEquals(0, HighscoreManager.getCurrent().getShots());
    }

    @Test
    public void theDatabaseKeepsTheBestOfEachLevelWithTotalsPerTheme() {
        Context context = RuntimeEnvironment.getApplication();
        // Each level of a theme keeps its best. For level 0 of theme 1, 790 beats 600 and keeps
        // its own 10 shots and 40 s, and its level time also stays at 790.
        DB.open(context);
        assertEquals(0, DB.getScore(context, 0, 1));
        assertEquals(0, DB.getHighScore(context, 0, 1).getShots());
        DB.saveScore(context, 0, 1, new HighScore(10, 40, 790));
        DB.saveScore(context, 0, 1, new HighScore(20, 200, 600));
        DB.saveLevelTime(context, 0, 1, 790);
        DB.saveLevelTime(context, 0, 1, 600);
        DB.saveScore(context, 1, 1, new HighScore(5, 100, 755));
        DB.saveLevelTime(context, 1, 1, 755);
        DB.saveScore(context, 0, 2, new HighScore(1, 1, 874));
        assertEquals(790, DB.getScore(context, 0, 1));
        assertEquals(10, DB.getHighScore(context, 0, 1).getShots());
        assertEquals(40, DB.getHighScore(context, 0, 1).getTime());
        assertEquals(790, DB.getLevelTime(context, 0, 1));
        // Theme 1's totals add its levels' bests, 790 + 755 = 1545. loadScores maps each of its
        // two levels to its score, leaving out theme 2's 874.
        assertEquals(1545, DB.getTotalTime(context, 1));
        assertEquals(1545, DB.getLevelScore(context, 1));
        HashMap<Integer, Long> scores = DB.loadScores(context, 1);
        assertEquals(2, scores.size());
        assertEquals(Long.valueOf(755), scores.get(1));

        // resetTheme clears only theme 1; theme 2 keeps its 874.
        DB.resetTheme(context, 1);
        assertEquals(0, DB.getLevelScore(context, 1));
        assertEquals(0, DB.getLevelTime(context, 0, 1));
        assertEquals(874, DB.getScore(context, 0, 2));
    }

    @Test
    public void eachAchievementIsEarnedOnce() {
        Context context = RuntimeEnvironment.getApplication();
        // With -999 as the last argument, 630 earns nothing, 865 earns an achievement, and 870
        // earns nothing new after it. With 1 as the last argument, 630 earns one the first time
        // only, and with 2 it earns another.
        assertFalse(Achievements.checkAchievements(context, new HighScore(30, 100, 630), -999));
        assertTrue(Achievements.checkAchievements(context, new HighScore(1, 10, 865), -999));
        assertFalse(Achievements.checkAchievements(context, new HighScore(1, 5, 870), -999));
        assertTrue(Achievements.checkAchievements(context, new HighScore(30, 100, 630), 1));
        assertFalse(Achievements.checkAchievements(context, new HighScore(30, 100, 630), 1));
        assertTrue(Achievements.checkAchievements(context, new HighScore(30, 100, 630), 2));
    }
}
