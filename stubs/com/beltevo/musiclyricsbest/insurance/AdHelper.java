package com.beltevo.musiclyricsbest.insurance;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the app's ad services, which are not rebuilt in this project: no ad is ever
 * loaded, and the ad area stays empty and hidden.
 */
final class AdHelper
{
    private AdHelper()
    {
    }

    /**
     * Loads no ad: the layout (if any) is emptied and set to GONE.
     */
    static void loadContentAd(Activity activity, LinearLayout layout)
    {
        if (layout != null)
        {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing to refresh without an ad service.
     */
    static void refresh()
    {
    }
}
