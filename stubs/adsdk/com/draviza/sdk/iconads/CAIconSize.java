// Stand-in for the ad SDK (an ad service, not rebuilt): an icon size, by Unity's number.
package com.draviza.sdk.iconads;

public class CAIconSize
{
    final int value;

    CAIconSize(int value)
    {
        this.value = value;
    }

    public static CAIconSize fromInteger(int value)
    {
        return new CAIconSize(value);
    }
}
