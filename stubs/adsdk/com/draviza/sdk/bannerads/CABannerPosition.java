// Stand-in for the ad SDK (an ad service, not rebuilt): banner position.
package com.draviza.sdk.bannerads;

public enum CABannerPosition
{
    TOPLEFT
}
