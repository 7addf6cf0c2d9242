package com.draviza.consoliadsunitywrapper;

/**
 * Delivers a banner load failure on its own thread, with the placement key the SDK reported.
 */
final class BannerFailedToLoadRunnable implements Runnable
{
    final BannerListenerForwarder forwarder;
    final String placementKey;
    final String error;

    BannerFailedToLoadRunnable(BannerListenerForwarder forwarder, String placementKey, String error)
    {
        this.forwarder = forwarder;
        this.placementKey = placementKey;
        this.error = error;
    }

    public void run()
    {
        if (forwarder.delegate != null)
        {
            forwarder.delegate.bannerAdFailedToLoad(placementKey, error);
        }
    }
}
