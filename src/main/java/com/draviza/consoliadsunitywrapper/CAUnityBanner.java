package com.draviza.consoliadsunitywrapper;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.draviza.sdk.bannerads.CABannerListener;

/**
 * Holds one banner: the frame the SDK fills and the wrapper adds to the content view, its size,
 * its position and the listener for its events.
 */
final class CAUnityBanner
{
    final int bannerSize;
    final int positionInInteger;
    final CABannerListener listener;
    final FrameLayout bannerFrame;
    // The SDK's handle for this banner; the wrapper never reads it.
    final Object bannerController = new Object();

    CAUnityBanner(int bannerSize, int positionInInteger, CABannerListener listener, Activity activity)
    {
        this.bannerSize = bannerSize;
        this.positionInInteger = positionInInteger;
        this.listener = listener;
        this.bannerFrame = new FrameLayout(activity);
    }

    int getBannerSize()
    {
        return bannerSize;
    }

    FrameLayout getBannerFrame()
    {
        return bannerFrame;
    }

    Object getBannerController()
    {
        return bannerController;
    }

    CABannerListener getBannerListener()
    {
        return listener;
    }

    /**
     * Unity's position: 0 top, 1 bottom, 2 top left, 3 top right, 4 bottom left, 5 bottom right,
     * 6 centre. Any other value is top left, the position the SDK is given.
     */
    int getAdPositionGravity()
    {
        switch (positionInInteger)
        {
            case 0: return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            case 1: return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            case 3: return Gravity.TOP | Gravity.RIGHT;
            case 4: return Gravity.BOTTOM | Gravity.LEFT;
            case 5: return Gravity.BOTTOM | Gravity.RIGHT;
            case 6: return Gravity.CENTER;
            default: return Gravity.TOP | Gravity.LEFT;
        }
    }

    /**
     * Runs on the UI thread. Detaches the frame and releases the ad views the SDK put in it.
     */
    void destroyBanner(Activity activity)
    {
        if (bannerFrame.getParent() != null)
        {
            ((ViewGroup) bannerFrame.getParent()).removeView(bannerFrame);
        }
        bannerFrame.removeAllViews();
    }
}
