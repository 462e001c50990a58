/*
 * Test helper that runs the app's activities under Robolectric the way Android would. open
 * resolves an intent against the manifest, builds that activity and drives it to resumed. next and
 * nextIntent take the intent an activity started, and leave and homeAndBack push an opened
 * activity through lifecycle steps. Every action idles the main looper so posted work runs before
 * the caller checks results.
 */
package sk.dorvaro.hexagon;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Moves between the app's screens the way Android does: an intent that an activity starts is
 * resolved through the manifest and the activity it names is created.
 */
public class Screens {
    /**
     * Holds the controller of every activity that open has built. leave and homeAndBack find an
     * activity's controller here by identity.
     */
    private static final List<ActivityController<?>> CONTROLLERS = new ArrayList<ActivityController<?>>();

    /**
     * Starts the app from the launcher, waits until the splash screen has cached the sprites and
     * returns the screen it opens.
     */
    public static Activity start() throws InterruptedException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = open(launch);
        Intent next = null;
        // Tries up to 600 rounds of idling plus a 20 ms sleep, about 12 seconds, because the
        // splash screen may need real time before it starts the next screen.
        for (int i = 0; i < 600 && next == null; i++) {
            ShadowLooper.idleMainLooper();
            next = shadowOf(splash).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull("the splash screen opened nothing", next);
        return open(next);
    }

    /**
     * Creates, starts and shows the activity that the intent resolves to.
     */
    public static <T extends Activity> T open(Intent intent) {
        // Resolution goes through the package manager, so the intent must match an activity
        // declared in the manifest, for example by action as the menu intents do.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("nothing handles " + intent, info);
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(info.activityInfo.name);
            // setup drives the activity through create, start and resume and makes it visible.
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            CONTROLLERS.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The screen that the activity started last.
     */
    public static <T extends Activity> T next(Activity from) {
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity also removes the intent it returns, so each started activity is
        // taken only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
        return open(intent);
    }

    public static Intent nextIntent(Activity from) {
        ShadowLooper.idleMainLooper();
        // Returns null when the activity has started nothing since the last check. The tests use
        // this to prove that no activity was started.
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Leaves the screen, as the back key or the home key does.
     */
    public static void leave(Activity activity) {
        for (ActivityController<?> controller : CONTROLLERS) {
            if (controller.get() == activity) {
                // Runs pause, stop and destroy in order, as when the screen is left for good.
                controller.pause().stop().destroy();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Goes home from the screen and back to it: Android saves the screen's state, stops it and
     * starts it again.
     */
    public static void homeAndBack(Activity activity) {
        for (ActivityController<?> controller : CONTROLLERS) {
            if (controller.get() == activity) {
                // The same instance is paused, has its state saved into a new Bundle, is stopped,
                // and then restarts and resumes. So the screen must keep its own state across a
                // stop; no new activity is built from the bundle.
                controller.pause().saveInstanceState(new Bundle()).stop().restart().resume();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicks a view of the dialog shown last.
     */
    public static void clickInDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        View view = dialog.findViewById(id);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }
}
