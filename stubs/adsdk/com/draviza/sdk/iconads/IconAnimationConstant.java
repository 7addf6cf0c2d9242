// Stand-in for the ad SDK (an ad service, not rebuilt): an icon animation, by Unity's number.
package com.draviza.sdk.iconads;

public class IconAnimationConstant
{
    final int value;

    IconAnimationConstant(int value)
    {
        this.value = value;
    }

    public static IconAnimationConstant fromInteger(int value)
    {
        return new IconAnimationConstant(value);
    }
}
