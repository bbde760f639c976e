// Stand-in for the ad service's listener (not served here): no ad is ever shown, so it is never called.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
