/*
 * Runs on a thread started by IconAdListenerForwarder and passes a failed icon display, with the
 * SDK's placement key and error text, to the wrapper's global delegate. It checks that delegate
 * for null again before calling it.
 */
package com.draviza.consoliadsunitywrapper;

final class IconAdFailedToDisplayRunnable implements Runnable
{
    final IconAdListenerForwarder forwarder;
    final String placementKey;
    final String error;

    IconAdFailedToDisplayRunnable(IconAdListenerForwarder forwarder, String placementKey, String error)
    {
        this.forwarder = forwarder;
        this.placementKey = placementKey;
        this.error = error;
    }

    public void run()
    {
        if (this.forwarder.showRunnable.wrapper.delegate != null)
        {
            this.forwarder.showRunnable.wrapper.delegate.didFailedToDisplayIconAd(this.placementKey, this.error);
        }
    }
}
