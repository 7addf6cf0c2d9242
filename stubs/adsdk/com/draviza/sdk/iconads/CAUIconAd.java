// Stand-in for the ad SDK (an ad service, not rebuilt): an icon ad loaded for Unity to draw.
package com.draviza.sdk.iconads;

public class CAUIconAd
{
    final String placementKey;
    DravizaSdkUIconAdDelegate delegate;
    boolean closed;

    public CAUIconAd(String placementKey)
    {
        this.placementKey = placementKey;
    }

    public void setIconAdDelegate(DravizaSdkUIconAdDelegate delegate)
    {
        this.delegate = delegate;
    }

    public void trackAdClose()
    {
        closed = true;
    }
}
