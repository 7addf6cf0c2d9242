/*
 * Runs on a thread started by IconAdListenerForwarder after the icon view has been queued for
 * adding and recorded. It reports the display to the wrapper's global delegate and checks that
 * delegate for null again.
 */
package com.draviza.consoliadsunitywrapper;

final class IconAdDisplayedRunnable implements Runnable
{
    final IconAdListenerForwarder forwarder;
    final String placementKey;

    IconAdDisplayedRunnable(IconAdListenerForwarder forwarder, String placementKey)
    {
        this.forwarder = forwarder;
        this.placementKey = placementKey;
    }

    public void run()
    {
        if (this.forwarder.showRunnable.wrapper.delegate != null)
        {
            this.forwarder.showRunnable.wrapper.delegate.didDisplayIconAd(this.placementKey);
        }
    }
}
