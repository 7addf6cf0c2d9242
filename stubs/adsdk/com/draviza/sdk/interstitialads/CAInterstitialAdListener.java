// Stand-in for the ad SDK (an ad service, not rebuilt): interstitial events.
package com.draviza.sdk.interstitialads;

public interface CAInterstitialAdListener
{
    void didClickInterstitial(String placementKey);
    void didCloseInterstitial(String placementKey);
    void didDisplayInterstitial(String placementKey);
    void didFailedToLoadInterstitialAd(String placementKey, String errorMessage);
}
