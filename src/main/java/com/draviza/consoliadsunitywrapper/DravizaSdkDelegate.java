/*
 * Groups the SDK-wide callbacks into initialization and errors, then interstitials, static
 * interstitials, rewarded videos, in-app purchases and icon ads. Each ad callback names the ad by
 * its placement key. A failure callback adds its error message as a second string.
 */
package com.draviza.consoliadsunitywrapper;

/**
 * Unity's receiver of the wrapper-wide SDK events, implemented through AndroidJavaProxy. Purchase
 * results arrive as JSON strings.
 */
public interface DravizaSdkDelegate
{
    /**
     * Initialization reports success or failure as a boolean; general errors come separately
     * through onError as a message string.
     */
    void initializedStatus(boolean status);
    void onError(String error);

    void didClickInterstitial(String placementKey);
    void didCloseInterstitial(String placementKey);
    void didDisplayInterstitial(String placementKey);
    void didFailedToDisplayInterstitial(String placementKey, String errorMessage);

    void staticInterstitialAdClicked(String placementKey);
    void staticInterstitialAdClosed(String placementKey);
    void staticInterstitialAdShown(String placementKey);
    void staticInterstitialAdFailedToDisplay(String placementKey, String errorMessage);

    void rewardedVideoAdClicked(String placementKey);
    void rewardedVideoAdClosed(String placementKey);
    /**
     * The only callback carrying a number: the amount passed along when a rewarded video
     * completes.
     */
    void rewardedVideoAdCompleted(String placementKey, int amount);
    void rewardedVideoAdFailed(String placementKey, String errorMessage);
    void rewardedVideoAdLoaded(String placementKey);
    void rewardedVideoAdShown(String placementKey);
    void rewardedVideoAdShownFailed(String placementKey, String errorMessage);

    /**
     * Purchase callbacks carry no placement key, only an error or the purchase details.
     */
    void onInAppPurchaseFailed(String error);
    void onInAppPurchaseRestored(String inAppDetails);
    void onInAppPurchaseSuccessed(String inAppDetails);

    void didClickIconAd(String placementKey);
    void didCloseIconAd(String placementKey);
    void didDisplayIconAd(String placementKey);
    void didFailedToDisplayIconAd(String placementKey, String error);
    void didRefreshIconAd(String placementKey);
}
