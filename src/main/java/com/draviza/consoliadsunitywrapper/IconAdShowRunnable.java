/*
 * Carries the arguments of one showIconAd call to the UI thread, where it builds the icon view and
 * asks the SDK to show it. The listener keeps a reference to this instance and later reads its
 * wrapper and builderId to place and record the view. The placement id goes to the SDK as a
 * decimal string, and the size integer is converted by CAIconSize.fromInteger.
 */
package com.draviza.consoliadsunitywrapper;

import com.draviza.sdk.iconads.CAIconSize;
import com.draviza.sdk.iconads.IconAdView;

class IconAdShowRunnable implements Runnable
{
    final DravizaSdkWrapper wrapper;
    final int animationType;
    final boolean isRepeat;
    final int marginLeft;
    final int marginTop;
    final int builderId;
    final int placementId;
    final int iconSize;

    IconAdShowRunnable(DravizaSdkWrapper wrapper, int animationType, boolean isRepeat, int marginLeft, int marginTop, int builderId, int placementId, int iconSize)
    {
        this.wrapper = wrapper;
        this.animationType = animationType;
        this.isRepeat = isRepeat;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.builderId = builderId;
        this.placementId = placementId;
        this.iconSize = iconSize;
    }

    public void run()
    {
        final IconAdView iconView = this.wrapper.createIconView(this.wrapper.activity, this.animationType, this.isRepeat, this.marginLeft, this.marginTop);

        IconAdListenerForwarder listener = new IconAdListenerForwarder(this, iconView);
        this.wrapper.plugin.showIconAd("" + this.placementId, this.wrapper.activity, iconView, listener, CAIconSize.fromInteger(this.iconSize));
    }

}
