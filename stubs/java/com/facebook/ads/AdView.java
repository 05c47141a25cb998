/*
 * Stand-in for the Facebook Audience Network banner (com.facebook.ads), an ad service that is not
 * rebuilt here: the view stays empty and no ad ever loads.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdView extends LinearLayout {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void loadAd() {
    }

    public void destroy() {
    }
}
