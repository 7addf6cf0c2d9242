package com.draviza.consoliadsunitywrapper;

/**
 * Unity's receiver of one banner's events, implemented through AndroidJavaProxy. Each event
 * carries the placement key, not the banner id.
 */
public interface DravizaSdkBannerDelegate
{
    void bannerAdLoaded(String placementKey);
    void bannerAdClicked(String placementKey);
    void bannerAdClosed(String placementKey);
    void bannerAdFailedToLoad(String placementKey, String error);
    void bannerAdRefreshed(String placementKey);
}
