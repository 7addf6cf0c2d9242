/*
 * Runs on a thread started by IconAdListenerForwarder and reports an icon refresh to the wrapper's
 * global delegate. It reaches the delegate through the forwarder's show runnable and checks it for
 * null again.
 */
package com.draviza.consoliadsunitywrapper;

final class IconAdRefreshRunnable implements Runnable
{
    final IconAdListenerForwarder forwarder;
    final String placementKey;

    IconAdRefreshRunnable(IconAdListenerForwarder forwarder, String placementKey)
    {
        this.forwarder = forwarder;
        this.placementKey = placementKey;
    }

    public void run()
    {
        if (this.forwarder.showRunnable.wrapper.delegate != null)
        {
            this.forwarder.showRunnable.wrapper.delegate.didRefreshIconAd(this.placementKey);
        }
    }
}
