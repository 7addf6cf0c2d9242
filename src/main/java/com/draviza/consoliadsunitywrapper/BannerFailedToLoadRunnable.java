package com.draviza.consoliadsunitywrapper;

/**
 * Delivers a banner load failure on its own thread. bannerId holds the placement key the SDK
 * reported.
 */
final class BannerFailedToLoadRunnable implements Runnable
{
    final BannerListenerForwarder forwarder;
    final String bannerId;
    final String error;

    BannerFailedToLoadRunnable(BannerListenerForwarder forwarder, String bannerId, String error)
    {
        this.forwarder = forwarder;
        this.bannerId = bannerId;
        this.error = error;
    }

    public void run()
    {
        if (forwarder.delegate != null)
        {
            forwarder.delegate.bannerAdFailedToLoad(bannerId, error);
        }
    }
}
