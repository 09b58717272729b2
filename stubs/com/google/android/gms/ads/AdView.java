// Stand-in for the Google Mobile Ads banner view (Play services are not served here): an empty view
// that takes the ad request and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty here; the library's AdView loads and shows a banner.
     */
    public void loadAd(AdRequest request) {
    }
}
