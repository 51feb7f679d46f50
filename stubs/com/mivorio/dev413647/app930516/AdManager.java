package com.mivorio.dev413647.app930516;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this project does not rebuild: it shows no ad. The content
 * ad's layout is left empty and hidden, so the screen lays out as if no ad were there.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    /** The service would refresh its ads here; there are none. */
    static void onRestart() {
    }
}
