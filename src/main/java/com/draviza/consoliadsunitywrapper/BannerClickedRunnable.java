package com.draviza.consoliadsunitywrapper;

/**
 * Delivers a banner click with the SDK's placement key, not the caller's banner id.
 */
final class BannerClickedRunnable implements Runnable
{
    final BannerListenerForwarder forwarder;
    final String placementKey;

    BannerClickedRunnable(BannerListenerForwarder forwarder, String placementKey)
    {
        this.forwarder = forwarder;
        this.placementKey = placementKey;
    }

    public void run()
    {
        if (this.forwarder.delegate != null)
        {
            this.forwarder.delegate.bannerAdClicked(this.placementKey);
        }
    }
}
