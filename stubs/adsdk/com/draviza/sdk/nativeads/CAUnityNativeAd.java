// Stand-in for the ad SDK (an ad service, not rebuilt): a native ad handed to Unity to draw.
package com.draviza.sdk.nativeads;

public class CAUnityNativeAd
{
    final NativeAd nativeAd;

    public CAUnityNativeAd(NativeAd nativeAd)
    {
        this.nativeAd = nativeAd;
    }

    public void setDravizaSdkUNativeAdDelegate(DravizaSdkUNativeAdDelegate delegate)
    {
    }
}
