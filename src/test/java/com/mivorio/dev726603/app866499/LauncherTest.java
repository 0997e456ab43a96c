/*
 * Checks under Robolectric that the app's launch intent resolves to Activity000, and that the
 * started launcher lists the Audio502405 screen's title.
 */
package com.mivorio.dev726603.app866499;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    @SuppressWarnings("unchecked")
    public void manifestLauncherStartsWithTheScreenList() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // so the test would then fail here with a NullPointerException.
        assertEquals(Activity000.class.getName(), main.getComponent().getClassName());
        Activity000 launcher = Robolectric.buildActivity(Activity000.class, main).setup().get();
        // The launcher's content view must be the ListView itself, since the test takes the
        // content frame's first child; a wrapping layout would break this cast.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String audio502405 = app.getString(R.string.Audio502405_activity_title);
        // getPosition returns -1 for a missing entry, so the entry only has to be present
        // somewhere in the list.
        assertTrue(((ArrayAdapter<String>) list.getAdapter()).getPosition(audio502405) >= 0);
    }
}
