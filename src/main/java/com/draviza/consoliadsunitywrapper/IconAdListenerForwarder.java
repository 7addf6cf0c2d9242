/*
 * Receives one icon ad's events from the SDK, paired with the view and the show request that
 * produced them. Click, close, failure and refresh are each relayed on a new thread to the
 * wrapper's global delegate, not to the icon delegate given to loadIconAd. Display is the step
 * that puts the view on screen and records it under the builder id.
 */
package com.draviza.consoliadsunitywrapper;

import android.view.ViewGroup;

import com.draviza.sdk.iconads.CAIconAdListener;
import com.draviza.sdk.iconads.IconAdView;

final class IconAdListenerForwarder implements CAIconAdListener
{
    final IconAdShowRunnable showRunnable;
    final IconAdView view;

    IconAdListenerForwarder(IconAdShowRunnable showRunnable, IconAdView view)
    {
        this.showRunnable = showRunnable;
        this.view = view;
    }

    public void didClickIconAd(String placementKey)
    {
        if (showRunnable.wrapper.delegate != null)
        {
            new Thread(new IconAdClickRunnable(this, placementKey)).start();
        }
    }

    public void didCloseIconAd(String placementKey)
    {
        if (showRunnable.wrapper.delegate != null)
        {
           new Thread(new IconAdCloseRunnable(this, placementKey)).start();
        }
    }

    public void didDisplayIconAd(String placementKey)
    {
        // Clears the builder id's earlier icon first. Doing it after the put would hide and remove
        // this view instead.
        this.showRunnable.wrapper.destroyIcon(this.showRunnable.builderId);

        ViewGroup contentView = this.showRunnable.wrapper.activity.findViewById(android.R.id.content);
        this.showRunnable.wrapper.activity.runOnUiThread(new IconAdViewAddRunnable(this, contentView));
        String key = "" + this.showRunnable.builderId;
        // Recorded on the SDK's callback thread, while the add itself happens later on the UI
        // thread.
        this.showRunnable.wrapper.iconViews.put(key, this.view);

        if (this.showRunnable.wrapper.delegate != null)
        {
           new Thread(new IconAdDisplayedRunnable(this, placementKey)).start();
        }
    }

    public void didFailedToDisplayIconAd(String placementKey, String error)
    {
        if (this.showRunnable.wrapper.delegate != null)
        {
           new Thread(new IconAdFailedToDisplayRunnable(this, placementKey, error)).start();
        }
    }

    public void didRefreshIconAd(String placementKey)
    {
        if (this.showRunnable.wrapper.delegate != null)
        {
            new Thread(new IconAdRefreshRunnable(this, placementKey)).start();
        }
    }
}
