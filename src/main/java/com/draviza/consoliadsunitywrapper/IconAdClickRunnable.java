/*
 * Runs on a thread started by IconAdListenerForwarder and reports an icon click to the wrapper's
 * global delegate. It reaches the delegate through the forwarder and its show runnable, and checks
 * it for null again.
 */
package com.draviza.consoliadsunitywrapper;

final class IconAdClickRunnable implements Runnable
{
    final IconAdListenerForwarder forwarder;
    final String placementKey;

    IconAdClickRunnable(IconAdListenerForwarder forwarder, String placementKey)
    {
        this.forwarder = forwarder;
        this.placementKey = placementKey;
    }

    public void run()
    {
        if (this.forwarder.showRunnable.wrapper.delegate != null)
        {
            this.forwarder.showRunnable.wrapper.delegate.didClickIconAd(this.placementKey);
        }
    }
}
