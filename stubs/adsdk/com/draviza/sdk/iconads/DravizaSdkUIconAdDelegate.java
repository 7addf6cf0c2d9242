// Stand-in for the ad SDK (an ad service, not rebuilt): Unity's receiver of icon ad loads.
package com.draviza.sdk.iconads;

public interface DravizaSdkUIconAdDelegate
{
    void iconAdFailedToLoad(String placementKey, String errorMessage);
    void iconAdLoaded(CAUIconAd iconAd, String placementKey);
}
