// Stand-in for the ad SDK (an ad service, not rebuilt): a loaded native ad.
package com.draviza.sdk.nativeads;

public class NativeAd
{
    final String placementKey;

    public NativeAd(String placementKey)
    {
        this.placementKey = placementKey;
    }
}
