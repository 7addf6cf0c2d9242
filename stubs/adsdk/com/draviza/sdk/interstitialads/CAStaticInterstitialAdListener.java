// Stand-in for the ad SDK (an ad service, not rebuilt): static interstitial events.
package com.draviza.sdk.interstitialads;

public interface CAStaticInterstitialAdListener
{
    void staticInterstitialAdClicked(String placementKey);
    void staticInterstitialAdClosed(String placementKey);
    void staticInterstitialAdFailedToLoad(String placementKey, String errorMessage);
    void staticInterstitialAdShown(String placementKey);
}
