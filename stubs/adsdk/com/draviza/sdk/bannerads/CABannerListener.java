// Stand-in for the ad SDK (an ad service, not rebuilt): banner events.
package com.draviza.sdk.bannerads;

public interface CABannerListener
{
    void bannerAdClicked(String placementKey);
    void bannerAdClosed(String placementKey);
    void bannerAdFailedToLoad(String placementKey, String error);
    void bannerAdRefreshed(String placementKey);
}
