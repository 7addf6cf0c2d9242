// Stand-in for the ad SDK (an ad service, not rebuilt): Unity's receiver of native ad loads.
package com.draviza.sdk.nativeads;

public interface DravizaSdkUNativeAdDelegate
{
    void onNativeAdLoaded(CAUnityNativeAd nativeAd);
    void onNativeAdFailedToLoad();
}
