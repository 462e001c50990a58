/*
 * Robolectric tests that drive the app through its real screens with the Screens helper. They
 * cover launching and sprite caching, the main menu's buttons and its continue text, the
 * crash-report offer, and the texts and buttons of the how-to and about screens. Intents that lead
 * out of the app are inspected rather than followed.
 */
package sk.dorvaro.hexagon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import sk.dorvaro.flowerbuster.R;
import sk.dorvaro.hexagon.customlevels.MenuCustomGameActivity;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void launcherCachesTheSpritesAndOpensTheMenu() throws Exception {
        android.app.Activity screen = Screens.start();
        System.out.println("Screen up: " + screen.getClass().getName());
        assertTrue(screen instanceof MenuActivity);
        File files = screen.getFilesDir();
        // Each cached sprite must exist twice in the app's files folder, as name.png and as
        // name.stat.png.
        for (String name : SplashScreen.imageNames) {
            assertTrue(name, new File(files, name + ".png").exists());
            assertTrue(name, new File(files, name + ".stat.png").exists());
        }
        // Scaled from the 640 x 960 layout, where a bubble is 80 pixels, to the screen's height.
        int height = screen.getResources().getDisplayMetrics().heightPixels;
        // The first bubble sprite's width is checked against the height-based size. On a
        // 960-pixel-high screen it must be 80 pixels, and on a 1920-pixel-high one 160, within 2
        // pixels for rounding.
        int bubble = BitmapFactory.decodeFile(new File(files, "mBubbles-0.png").getPath()).getWidth();
        assertTrue(bubble + " for " + height, Math.abs(bubble - height * 80 / 960) <= 2);
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void onAScreenNarrowerThanTheLayoutTheSpritesAreScaledToItsWidth() throws Exception {
        // At 360 by 800 dp the screen is narrower in proportion than 640 by 960, so the width sets
        // the scale. For example, a 720-pixel-wide screen expects 90-pixel bubbles.
        android.app.Activity screen = Screens.start();
        int width = screen.getResources().getDisplayMetrics().widthPixels;
        int bubble = BitmapFactory.decodeFile(new File(screen.getFilesDir(), "mBubbles-0.png").getPath()).getWidth();
        assertTrue(bubble + " for " + width, Math.abs(bubble - width * 80 / 640) <= 2);
    }

    @Test
    public void menuButtonsOpenTheirScreensAndContinueNeedsASave() {
        MenuActivity menu = Screens.open(new Intent("sk.dorvaro.flowerbuster.MENU"));
        // With no saved game, view U shows no text.
        assertEquals("", ((TextView) menu.findViewById(R.id.U)).getText().toString());
        Screens.click(menu, R.id.S);
        assertTrue(Screens.next(menu) instanceof Prefs);
        Screens.click(menu, R.id.az);
        assertTrue(Screens.next(menu) instanceof HowToActivity);
        Screens.click(menu, R.id.K);
        assertTrue(Screens.next(menu) instanceof MenuCustomGameActivity);
        Screens.click(menu, R.id.C);
        assertTrue(Screens.next(menu) instanceof AboutActivity);
        Screens.click(menu, R.id.L);
        // The link leads out of the app, so its intent is only inspected, not opened.
        Intent link = Screens.nextIntent(menu);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(menu.getString(R.string.aO), link.getDataString());

        // Writing the saved-game flag and then opening a new menu makes the menu read the
        // preference again, and it should now show the bO text.
        PreferenceManager.getDefaultSharedPreferences(menu).edit().putBoolean("1theme_saved", true).commit();
        menu = Screens.open(new Intent("sk.dorvaro.flowerbuster.MENU"));
        assertEquals(menu.getString(R.string.bO), ((TextView) menu.findViewById(R.id.U)).getText().toString());
    }

    @Test
    public void aCrashReportIsOfferedForMailingOrDeleting() {
        MenuActivity menu = Screens.open(new Intent("sk.dorvaro.flowerbuster.MENU"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Calls the installed default handler directly on the test thread. This should leave a
        // report file for the next menu to find.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        // A fresh menu is opened because the offer is expected when a menu screen is created with
        // a report present.
        menu = Screens.open(new Intent("sk.dorvaro.flowerbuster.MENU"));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // When no dialog was shown, the assertion compares against null rather than failing inside
        // shadowOf.
        assertEquals(menu.getString(R.string.at), ShadowAlertDialog.getShownDialogs().isEmpty() ? null
                : org.robolectric.Shadows.shadowOf(offer).getMessage().toString());
        // The positive button sends the reports by mail. The mail intent must carry the contact
        // address and the crash's text.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent mail = Screens.nextIntent(menu);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(menu.getString(R.string.contact_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: boom"));

        // Resetting the shadow forgets earlier dialogs, so a null latest dialog after reopening
        // proves that no new offer appeared.
        ShadowAlertDialog.reset();
        Screens.open(new Intent("sk.dorvaro.flowerbuster.MENU"));
        assertNull("the report was sent, and is gone", ShadowAlertDialog.getLatestAlertDialog());

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("again"));
        menu = Screens.open(new Intent("sk.dorvaro.flowerbuster.MENU"));
        // The negative button deletes the report without starting any activity, which the null
        // next intent confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(Screens.nextIntent(menu));
        ShadowAlertDialog.reset();
        Screens.open(new Intent("sk.dorvaro.flowerbuster.MENU"));
        assertNull("the report was deleted", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void howToAndAboutShowTheirTextsAndAboutsButtonsOpenWebMailAndLink() {
        HowToActivity howTo = Screens.open(new Intent("sk.dorvaro.flowerbuster.HOW_TO"));
        assertFalse(((TextView) howTo.findViewById(R.id.cw)).getText().toString().isEmpty());

        AboutActivity about = Screens.open(new Intent("sk.dorvaro.flowerbuster.ABOUT"));
        assertEquals(about.getString(R.string.app_name) + " 1.4.4", ((TextView) about.findViewById(R.id.about_title)).getText().toString());
        String[] first = about.getResources().getStringArray(R.array.about_list_first);
        // Each entry of the first about list is followed by a newline in the shown text.
        assertEquals(first[0] + "\n" + first[1] + "\n", ((TextView) about.findViewById(R.id.about_list_first)).getText().toString());

        Screens.click(about, R.id.web_button);
        assertEquals("http://m.flowerdev.example/", Screens.nextIntent(about).getDataString());
        Screens.click(about, R.id.email_button);
        // The email button's intent wraps the mail intent, which is read back from its
        // EXTRA_INTENT.
        Intent mail = Screens.nextIntent(about).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(about.getString(R.string.contact_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Screens.click(about, R.id.link_button);
        assertEquals(about.getString(R.string.link_url), Screens.nextIntent(about).getDataString());
    }
}
