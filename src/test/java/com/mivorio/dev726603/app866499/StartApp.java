/*
 * Starts the app in Robolectric the way a device would and prints the visible text of a screen as
 * an indented tree. One AudioService instance is created first and its binder is registered for
 * bindService, so every activity that binds reaches that instance. With no screen property only
 * the launcher is printed. Otherwise the launcher row whose text matches the screen's title string
 * is clicked, the recorded activity is built, and the services it started are drained and run by
 * hand before the new screen is printed.
 */
package com.mivorio.dev726603.app866499;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in Robolectric from the manifest's launcher and prints what the screen shows.
 * Not part of the test run: README's start command runs it, `-Dscreen=Audio5xxxxx` taps that
 * screen's row in the launcher and prints the screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        // Robolectric runs no real services, so without this registration bindService would not
        // connect to the player.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.get().onBind(null));
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the launcher through create, start and resume, so its list is filled
        // before it is read.
        Activity launcher = Robolectric.buildActivity(Activity000.class, main).setup().get();
        print(launcher);
        String screen = System.getProperty("screen", "");
        if (screen.isEmpty()) {
            return;
        }
        // The launcher's content view is expected to have the ListView as its first child; any
        // other layout makes this cast fail.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built from the adapter with no recycled view, and its text is compared
            // against the string resource named by the screen property plus _activity_title.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row).getText().toString().equals(app.getString(
                    app.getResources().getIdentifier(screen + "_activity_title", "string", app.getPackageName())))) {
                // The click is only recorded by Robolectric, so the started activity is fetched
                // from the shadow and built by hand.
                list.performItemClick(row, i, i);
                Intent opened = Shadows.shadowOf(launcher).getNextStartedActivity();
                Activity activity = Robolectric.buildActivity(classOf(opened, Activity.class), opened).setup().get();
                ShadowLooper.idleMainLooper();
                // The device runs the services the screen starts: the player and its playlist manager.
                for (Intent service; (service = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
                    if (service.getComponent().getClassName().equals(AudioService.class.getName())) {
                        // AudioService intents go to the same controller whose binder was
                        // registered, so the bound and started player share one state; 0 is the
                        // flags and 1 the start id.
                        player.withIntent(service).startCommand(0, 1);
                    } else if (service.getComponent().getClassName().endsWith("_PlaylistManager")) {
                        // The playlist manager is handled synchronously on this thread; any other
                        // started service is skipped.
                        Robolectric.buildIntentService(classOf(service, IntentService.class), service).create().handleIntent();
                    }
                    // Idling after each service lets work they posted to the main thread finish
                    // before the next intent or the printout.
                    ShadowLooper.idleMainLooper();
                }
                print(activity);
                return;
            }
        }
        System.out.println("No screen " + screen + " in the launcher");
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> classOf(Intent intent, Class<T> type) {
        try {
            return (Class<? extends T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
    }

    /**
     * Skips views that are not VISIBLE along with their whole subtree, prints non-empty TextView
     * text (which includes buttons), and adds two spaces of indent per level.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
