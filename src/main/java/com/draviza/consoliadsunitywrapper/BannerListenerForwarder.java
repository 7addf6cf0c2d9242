/*
 * Hands each banner event from the ad SDK to the caller's banner delegate on a newly started
 * thread. Each runnable gets this forwarder and the SDK's placement key, and reads the delegate
 * back through it.
 */
package com.draviza.consoliadsunitywrapper;

import com.draviza.sdk.bannerads.CABannerListener;

final class BannerListenerForwarder implements CABannerListener
{
    /**
     * Fixed at construction. When it is null, every event is a no-op and no thread is started.
     */
    final DravizaSdkBannerDelegate delegate;

    BannerListenerForwarder(DravizaSdkWrapper wrapper, DravizaSdkBannerDelegate delegate)
    {
        this.delegate = delegate;
    }

    public void bannerAdClicked(String placementKey)
    {
        if(delegate != null)
        {
            new Thread(new BannerClickedRunnable(this, placementKey)).start();
        }
    }

    public void bannerAdClosed(String placementKey)
    {
        if (delegate != null)
        {
            new Thread(new BannerClosedRunnable(this, placementKey)).start();
        }
    }

    public void bannerAdFailedToLoad(String placementKey, String error)
    {
        if (delegate != null)
        {
            new Thread(new BannerFailedToLoadRunnable(this, placementKey, error)).start();
        }
    }

    public void bannerAdRefreshed(String placementKey)
    {
        if (delegate != null)
        {
            new Thread(new BannerRefreshedRunnable(this, placementKey)).start();
        }
    }
}
