// Stand-in for the ad SDK, which is not rebuilt: every call is accepted and nothing is shown.
package com.mivorio.dev726603.app866499;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    /** Would fill adLayout with an ad; the stand-in leaves it empty. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would fetch a fresh ad for the layouts already loaded; the stand-in has none. */
    public static void refresh() {
    }
}
