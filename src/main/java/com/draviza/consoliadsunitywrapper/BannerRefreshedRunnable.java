package com.draviza.consoliadsunitywrapper;

/**
 * Delivers a banner refresh with the SDK's placement key, not the caller's banner id.
 */
final class BannerRefreshedRunnable implements Runnable
{
    final BannerListenerForwarder forwarder;
    final String placementKey;

    BannerRefreshedRunnable(BannerListenerForwarder forwarder, String placementKey)
    {
        this.forwarder = forwarder;
        this.placementKey = placementKey;
    }

    public void run()
    {
        if (this.forwarder.delegate != null)
        {
            this.forwarder.delegate.bannerAdRefreshed(this.placementKey);
        }
    }
}
