package com.draviza.consoliadsunitywrapper;

/**
 * Delivers a banner close with the SDK's placement key, not the caller's banner id.
 */
final class BannerClosedRunnable implements Runnable
{
    final BannerListenerForwarder forwarder;
    final String placementKey;

    BannerClosedRunnable(BannerListenerForwarder forwarder, String placementKey)
    {
        this.forwarder = forwarder;
        this.placementKey = placementKey;
    }

    public void run()
    {
        if (this.forwarder.delegate != null)
        {
            this.forwarder.delegate.bannerAdClosed(this.placementKey);
        }
    }
}
