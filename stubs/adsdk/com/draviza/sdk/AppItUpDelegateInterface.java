// Stand-in for the ad SDK (an ad service, not rebuilt): the app-wide callbacks it delivers.
package com.draviza.sdk;

import com.draviza.sdk.inapp.CAInAppDetails;
import com.draviza.sdk.inapp.CAInAppError;

public interface AppItUpDelegateInterface
{
    void initializedStatus(boolean status);
    void onError(String error);
    void onInAppPurchaseFailed(CAInAppError error);
    void onInAppPurchaseRestored(CAInAppDetails details);
    void onInAppPurchaseSuccessed(CAInAppDetails details);
    void rewardedVideoAdClicked(String placementKey);
    void rewardedVideoAdClosed(String placementKey);
    void rewardedVideoAdCompleted(String placementKey, int amount);
    void rewardedVideoAdFailed(String placementKey, String errorMessage);
    void rewardedVideoAdLoaded(String placementKey);
    void rewardedVideoAdShown(String placementKey);
    void rewardedVideoAdShownFailed(String placementKey, String errorMessage);
}
