// Stand-in for Google Play services' banner view, which can't be had here: it takes the
// banner's place in a layout and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No ad exists here, so the banner stays empty. */
    public void loadAd(AdRequest request) {
    }
}
