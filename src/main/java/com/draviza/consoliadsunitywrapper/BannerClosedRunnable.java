package com.draviza.consoliadsunitywrapper;

/**
 * Delivers a banner close. bannerId carries the SDK's placement key, not the caller's banner id.
 */
final class BannerClosedRunnable implements Runnable
{
    final BannerListenerForwarder forwarder;
    final String bannerId;

    BannerClosedRunnable(BannerListenerForwarder forwarder, String bannerId)
    {
        this.forwarder = forwarder;
        this.bannerId = bannerId;
    }

    public void run()
    {
        if (this.forwarder.delegate != null)
        {
            this.forwarder.delegate.bannerAdClosed(this.bannerId);
        }
    }
}
