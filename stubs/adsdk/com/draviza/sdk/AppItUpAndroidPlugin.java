// Stand-in for the ad SDK (an ad service, not rebuilt): its entry point, serving plain placeholder ads.
package com.draviza.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.draviza.sdk.bannerads.CABannerListener;
import com.draviza.sdk.bannerads.CABannerPosition;
import com.draviza.sdk.iconads.CAIconAdListener;
import com.draviza.sdk.iconads.CAIconSize;
import com.draviza.sdk.iconads.CAUIconAd;
import com.draviza.sdk.iconads.CAUnityIconLoadDelegate;
import com.draviza.sdk.iconads.IconAdView;
import com.draviza.sdk.interstitialads.CAInterstitialAdListener;
import com.draviza.sdk.interstitialads.CAStaticInterstitialAdListener;
import com.draviza.sdk.nativeads.NativeAd;

public class AppItUpAndroidPlugin
{
    /** Placements 0..PLACEMENTS-1 are configured and always loaded; any other id has no ad. */
    static final int PLACEMENTS = 10;
    /** Reward granted for a completed rewarded video. */
    static final int REWARD = 10;
    static final int PLACEHOLDER = Color.rgb(255, 140, 0);

    final AppItUpDelegateInterface delegate;

    public AppItUpAndroidPlugin(Activity activity, String appKey, AppItUpDelegateInterface delegate, boolean enableUnityAuction, boolean enablePublisherTesting)
    {
        this.delegate = delegate;
        delegate.initializedStatus(true);
    }

    /** A placement id and its decimal string name the same placement. */
    static boolean isLoaded(String key)
    {
        try
        {
            int id = Integer.parseInt(key);
            return id >= 0 && id < PLACEMENTS;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    static String noAd(String key)
    {
        return "No ad for placement " + key;
    }

    static int px(Activity activity, int dp)
    {
        return (int) (dp * activity.getResources().getDisplayMetrics().density);
    }

    public boolean isInterstitialLoaded(int placementId)
    {
        return isLoaded("" + placementId);
    }

    public boolean isRewardedVideoAvailable(int placementId)
    {
        return isLoaded("" + placementId);
    }

    public boolean isStaticInterstitialLoaded(int placementId)
    {
        return isLoaded("" + placementId);
    }

    /** The user sees the ad, taps it, then closes it. */
    public boolean showInterstitial(String key, Activity activity, CAInterstitialAdListener listener)
    {
        if (!isLoaded(key))
        {
            listener.didFailedToLoadInterstitialAd(key, noAd(key));
            return false;
        }
        listener.didDisplayInterstitial(key);
        listener.didClickInterstitial(key);
        listener.didCloseInterstitial(key);
        return true;
    }

    public boolean showStaticInterstitial(String key, Activity activity, CAStaticInterstitialAdListener listener)
    {
        if (!isLoaded(key))
        {
            listener.staticInterstitialAdFailedToLoad(key, noAd(key));
            return false;
        }
        listener.staticInterstitialAdShown(key);
        listener.staticInterstitialAdClicked(key);
        listener.staticInterstitialAdClosed(key);
        return true;
    }

    /** Events go to the delegate given at construction; the user watches to the end. */
    public boolean showRewardedVideoAd(String key, Activity activity)
    {
        if (!isLoaded(key))
        {
            delegate.rewardedVideoAdShownFailed(key, noAd(key));
            return false;
        }
        delegate.rewardedVideoAdShown(key);
        delegate.rewardedVideoAdCompleted(key, REWARD);
        delegate.rewardedVideoAdClosed(key);
        return true;
    }

    /** Fills the frame with a solid banner-sized placeholder; a tap on it is a click. */
    public boolean showBanner(final String key, final Activity activity, int size, CABannerPosition position, final FrameLayout frame, Object controller, final CABannerListener listener)
    {
        if (!isLoaded(key))
        {
            listener.bannerAdFailedToLoad(key, noAd(key));
            return false;
        }
        activity.runOnUiThread(() -> {
            View ad = new View(activity);
            ad.setBackgroundColor(PLACEHOLDER);
            ad.setOnClickListener(v -> listener.bannerAdClicked(key));
            frame.addView(ad, new FrameLayout.LayoutParams(px(activity, 320), px(activity, 50)));
        });
        return true;
    }

    /** Draws a solid square into the view on the caller's (UI) thread, then reports the impression from a worker thread, as the service does. */
    public void showIconAd(final String key, Activity activity, IconAdView view, final CAIconAdListener listener, CAIconSize size)
    {
        if (!isLoaded(key))
        {
            listener.didFailedToDisplayIconAd(key, noAd(key));
            return;
        }
        view.setBackgroundColor(PLACEHOLDER);
        view.setMinimumWidth(px(activity, 64));
        view.setMinimumHeight(px(activity, 64));
        view.setOnClickListener(v -> listener.didClickIconAd(key));
        new Thread(() -> listener.didDisplayIconAd(key)).start();
    }

    public void loadIconForUnityPlatform(String key, CAUnityIconLoadDelegate delegate)
    {
        if (isLoaded(key))
        {
            delegate.iconAdLoaded(new CAUIconAd(key), key);
        }
        else
        {
            delegate.iconAdFailedToLoad(key, noAd(key));
        }
    }

    /** Null when the placement has no ad. */
    public NativeAd showNativeUnity(String key)
    {
        return isLoaded(key) ? new NativeAd(key) : null;
    }
}
