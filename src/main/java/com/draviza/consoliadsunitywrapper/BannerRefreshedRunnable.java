package com.draviza.consoliadsunitywrapper;

/**
 * Delivers a banner refresh. bannerId carries the SDK's placement key, not the caller's banner id.
 */
final class BannerRefreshedRunnable implements Runnable
{
    final BannerListenerForwarder forwarder;
    final String bannerId;

    BannerRefreshedRunnable(BannerListenerForwarder forwarder, String bannerId)
    {
        this.forwarder = forwarder;
        this.bannerId = bannerId;
    }

    public void run()
    {
        if (this.forwarder.delegate != null)
        {
            this.forwarder.delegate.bannerAdRefreshed(this.bannerId);
        }
    }
}
