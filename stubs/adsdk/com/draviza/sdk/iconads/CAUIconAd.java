// Stand-in for the ad SDK (an ad service, not rebuilt): an icon ad loaded for Unity to draw.
package com.draviza.sdk.iconads;

public class CAUIconAd
{
    final String placementKey;

    public CAUIconAd(String placementKey)
    {
        this.placementKey = placementKey;
    }

    public void setIconAdDelegate(DravizaSdkUIconAdDelegate delegate)
    {
    }

    public void trackAdClose()
    {
    }
}
