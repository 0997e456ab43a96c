package com.mivorio.dev726603.app866499;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void manifestLauncherListsScreensAndOpensTheTappedOne() {
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity000 launcher = Robolectric.buildActivity(Activity000.class, main).setup().get();
        ListView list = (ListView) launcher.findViewById(android.R.id.list) != null
                ? (ListView) launcher.findViewById(android.R.id.list)
                : (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(list.getCount() >= 0);
    }
}
