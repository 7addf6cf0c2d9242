/*
 * Adds the icon view to the content view on the UI thread at child index 1, which requires at
 * least one existing child there.
 */
package com.draviza.consoliadsunitywrapper;

import android.view.ViewGroup;

final class IconAdViewAddRunnable implements Runnable
{
    final IconAdListenerForwarder forwarder;
    final ViewGroup contentView;

    IconAdViewAddRunnable(IconAdListenerForwarder forwarder, ViewGroup contentView)
    {
        this.forwarder = forwarder;
        this.contentView = contentView;
    }

    public void run()
    {
        this.contentView.addView(this.forwarder.view, 1);
    }
}
