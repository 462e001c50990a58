/*
 * Robolectric tests of custom level packs, run against a level server started as a separate Java
 * process. They cover the custom menu with no pack, downloading a pack and starting from a chosen
 * level, a failed download with the server stopped, paging the level overview, the pack parser,
 * and the leaderboard receiving a won level's result. Views are tapped with synthetic touch events
 * at computed grid positions. Waits on background work poll with sleeps and looper idling.
 */
package sk.dorvaro.hexagon.customlevels;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;

import sk.dorvaro.flowerbuster.R;
import sk.dorvaro.hexagon.FrozenBubble;
import sk.dorvaro.hexagon.Screens;
import sk.dorvaro.hexagon.customlevels.overview.ChooseDownloadLevelActivity;
import sk.dorvaro.hexagon.customlevels.overview.OverviewActivity;
import sk.dorvaro.hexagon.game.GameTest;
import sk.dorvaro.hexagon.game.ScoresTest;
import sk.dorvaro.hexagon.helper.Constants;

@RunWith(RobolectricTestRunner.class)
public class CustomLevelsTest {
    /**
     * Static, so the process outlives a single test. A test that stops it makes the next test's
     * setup start it again.
     */
    private static Process server;

    /** The stand-in level server, started as the README says. */
    @Before
    public void startServer() throws Exception {
        // isAlive lets a running server be reused, while one stopped by a test is replaced.
        if (server != null && server.isAlive()) {
            return;
        }
        // Runs the server's source file with the same Java installation as the tests, using the
        // launcher's single-file source mode. Its output goes to a log file under target.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LevelServer.java")
                .redirectErrorStream(true).redirectOutput(new File("target/level-server.log")).start();
        // Tries to open a socket every 100 ms, up to 300 times or about 30 seconds, and returns as
        // soon as one connects.
        for (int i = 0; i < 300; i++) {
            try {
                new Socket("localhost", 8765).close();
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("the level server did not start");
    }

    @AfterClass
    public static void stopServer() throws InterruptedException {
        server.destroy();
        // waitFor blocks until the process has exited, so it is no longer alive when the next
        // test's setup checks.
        server.waitFor();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void tap(View view, float x, float y) {
        // A down event followed by an up event at the same point is taken by the view as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The level's cell in the three by three grid of a page. */
    static void tapLevel(View view, int onPage) {
        // The column is onPage % 3 thirds of the view's width and the row is onPage / 3 quarters
        // of the screen's height, 10 pixels inside the cell. Cell 4 is column 1, row 1, tapped at
        // width/3 + 10 and height/4 + 10.
        tap(view, (onPage % 3) * view.getWidth() / 3 + 10, (onPage / 3) * view.getResources().getDisplayMetrics().heightPixels / 4 + 10);
    }

    static ChooseDownloadLevelActivity download(Activity customMenu) throws InterruptedException {
        Screens.click(customMenu, R.id.I);
        ChooseDownloadLevelActivity chooser = Screens.next(customMenu);
        // Polls up to 200 rounds of 50 ms, about 10 seconds, until the chooser either finishes or
        // shows the downloaded pack.
        for (int i = 0; i < 200 && !chooser.isFinishing() && chooser.findViewById(R.id.download_view).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return chooser;
    }

    @Test
    public void theMenuShowsNoPackAndTheEditorInfo() throws Exception {
        Activity menu = Screens.start();
        Screens.click(menu, R.id.K);
        MenuCustomGameActivity custom = Screens.next(menu);
        assertEquals(menu.getString(R.string.aC), text(custom, R.id.cN));
        assertFalse(custom.findViewById(R.id.U).isEnabled());
        assertFalse(custom.findViewById(R.id.X).isEnabled());
        Screens.click(custom, R.id.F);
        assertEquals(menu.getString(R.string.aA), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.cE)).getText().toString());
        Screens.clickInDialog(R.id.R);
        // The dialog's R button should start a view intent for the editor page.
        assertEquals("http://levels.example/fbedit.html", Screens.nextIntent(custom).getDataString());
    }

    @Test
    public void aDownloadedPackInstallsFromTheChosenLevelAndPlays() throws Exception {
        Activity menu = Screens.start();
        Screens.click(menu, R.id.K);
        MenuCustomGameActivity custom = Screens.next(menu);
        ChooseDownloadLevelActivity chooser = download(custom);
        assertEquals("Spring Garden by Flower Dev", text(chooser, R.id.pack_name));
        // Cell 2 is the third level, so the custom menu then shows 3 of the pack's 12 levels.
        tapLevel(chooser.findViewById(R.id.download_view), 2);
        assertTrue(chooser.isFinishing());

        // A fresh custom menu is opened so that it reads the pack just installed.
        custom = Screens.open(new Intent("sk.dorvaro.flowerbuster.MENU_CUSTOM_GAME"));
        assertEquals("Spring Garden by Flower Dev", text(custom, R.id.cN));
        assertEquals("2026-11-30", text(custom, R.id.cn));
        assertEquals("3 / 12", text(custom, R.id.cQ));
        assertTrue(custom.findViewById(R.id.U).isEnabled());
        Screens.click(custom, R.id.U);
        FrozenBubble game = Screens.next(custom);
        // Only the first eight characters of the board are compared, that is, the chosen level's
        // top row.
        assertEquals("00110011", GameTest.boardOf(game).substring(0, 8));
    }

    @Test
    public void withTheServerStoppedTheDownloadFailsAndInstallsNothing() throws Exception {
        Activity menu = Screens.start();
        // Stopping the server inside the test makes the download fail. The next test's setup
        // starts the server again.
        stopServer();
        Screens.click(menu, R.id.K);
        ChooseDownloadLevelActivity chooser = download(Screens.next(menu));
        assertTrue(chooser.isFinishing());
        assertEquals(menu.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        // A failed download must leave neither a pack file nor a pack name behind.
        assertFalse(new File(menu.getFilesDir(), LevelManager.PACK_FILE).exists());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(menu).getString("custom.packname", ""));
    }

    @Test
    public void theOverviewPagesAndPlaysTheChosenLevel() throws Exception {
        Activity menu = Screens.start();
        Screens.click(menu, R.id.K);
        MenuCustomGameActivity custom = Screens.next(menu);
        tapLevel(download(custom).findViewById(R.id.download_view), 0);
        custom = Screens.open(new Intent("sk.dorvaro.flowerbuster.MENU_CUSTOM_GAME"));
        Screens.click(custom, R.id.X);
        OverviewActivity overview = Screens.next(custom);
        assertEquals("Spring Garden", text(overview, R.id.aQ));
        // The overview shows nine levels a page, numbered from 1 in three digits.
        assertEquals("001-009", text(overview, R.id.cC));
        Screens.click(overview, R.id.T);
        assertEquals("010-018", text(overview, R.id.cC));
        // The current page must survive leaving the screen and coming back.
        Screens.homeAndBack(overview);
        assertEquals("010-018", text(overview, R.id.cC));
        Screens.click(overview, R.id.O);
        // After clicking O, cell 4 must hold level 5, which shows that O brought back the first
        // page.
        tapLevel(overview.findViewById(R.id.bj), 4);
        assertEquals(menu.getString(R.string.bA, 5), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.cU)).getText().toString());
        Screens.clickInDialog(R.id.R);
        FrozenBubble game = Screens.next(overview);
        assertEquals("01234567", GameTest.boardOf(game).substring(0, 8));
    }

    @Test
    public void aPackIsReadAsSeventyFiveCellsALevel() {
        assertEquals(0, LevelManager.getCells("Name\nAuthor\n2026-01-01\n").length);
        assertEquals(0, LevelManager.getCells("Name\nAuthor\n").length);
        // The expected cells show how a pack is read. The first three lines are a header that
        // holds no cells, and the lines up to the next blank line form one level. A short level is
        // padded with '-' to 75 cells, and the 80-character line is cut at 75.
        byte[] cells = LevelManager.getCells("Name\nAuthor\n2026-01-01\n\n0123\n45\n\n" + "7".repeat(80) + "\n");
        assertEquals(150, cells.length);
        assertEquals("012345" + "-".repeat(69), new String(cells, 0, 75));
        assertEquals("7".repeat(75), new String(cells, 75, 75));
    }

    @Test
    public void aWonLevelsResultReachesTheLeaderboard() throws Exception {
        // The expected body follows from one shot in 0 seconds: 700 - 5 + 180 = 875.
        ScoresTest.win(GameTest.newGame(), 0);
        String results = "";
        // The submission runs on its own thread, so the server's list is fetched every 100 ms, up
        // to 50 times, until level 1 appears.
        for (int i = 0; i < 50 && !results.contains("level=1&"); i++) {
            Thread.sleep(100);
            // The \A delimiter makes next return the whole response as one string.
            results = new Scanner(new URL(Constants.LEVEL_SERVER + "/scores").openStream()).useDelimiter("\\A").next();
        }
        assertTrue(results, results.contains("theme=1&level=1&shots=1&seconds=0&score=875"));
    }
}
