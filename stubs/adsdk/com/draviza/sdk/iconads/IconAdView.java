// Stand-in for the ad SDK (an ad service, not rebuilt): the view an icon ad is drawn into.
package com.draviza.sdk.iconads;

import android.content.Context;
import android.view.View;

public class IconAdView extends View
{
    IconAnimationConstant animationType;
    boolean repeat;

    public IconAdView(Context context)
    {
        super(context);
    }

    public void hideAd()
    {
        setVisibility(GONE);
    }

    /** Kept only: the stand-in draws no animation. */
    public void setAnimationType(IconAnimationConstant animationType, boolean repeat)
    {
        this.animationType = animationType;
        this.repeat = repeat;
    }
}
