// Stand-in for the Google Mobile Ads request (Play services are not served here).
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        /**
         * Builder has only build(), unlike the library's one with its setters.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
