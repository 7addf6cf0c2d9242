// Stand-in for the ad SDK (an ad service, not rebuilt): the view an icon ad is drawn into.
package com.draviza.sdk.iconads;

import android.content.Context;
import android.view.View;

public class IconAdView extends View
{
    public IconAdView(Context context)
    {
        super(context);
    }

    /** Measures to the icon size the ad gives it (its minimum size), not to the space it is offered. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    public void hideAd()
    {
        setVisibility(GONE);
    }

    /** Kept only: the stand-in draws no animation. */
    public void setAnimationType(IconAnimationConstant animationType, boolean repeat)
    {
    }
}
