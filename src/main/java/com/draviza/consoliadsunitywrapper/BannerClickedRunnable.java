package com.draviza.consoliadsunitywrapper;

/**
 * Delivers a banner click. bannerId carries the SDK's placement key, not the caller's banner id.
 */
final class BannerClickedRunnable implements Runnable
{
    final BannerListenerForwarder forwarder;
    final String bannerId;

    BannerClickedRunnable(BannerListenerForwarder forwarder, String bannerId)
    {
        this.forwarder = forwarder;
        this.bannerId = bannerId;
    }

    public void run()
    {
        if (this.forwarder.delegate != null)
        {
            this.forwarder.delegate.bannerAdClicked(this.bannerId);
        }
    }
}
