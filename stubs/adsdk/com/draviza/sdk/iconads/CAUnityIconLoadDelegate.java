// Stand-in for the ad SDK (an ad service, not rebuilt): result of an icon load for Unity.
package com.draviza.sdk.iconads;

public interface CAUnityIconLoadDelegate
{
    void iconAdFailedToLoad(String placementKey, String errorMessage);
    void iconAdLoaded(CAUIconAd iconAd, String placementKey);
}
