// Stand-in for the ad SDK (an ad service, not rebuilt): icon ad events.
package com.draviza.sdk.iconads;

public interface CAIconAdListener
{
    void didClickIconAd(String placementKey);
    void didCloseIconAd(String placementKey);
    void didDisplayIconAd(String placementKey);
    void didFailedToDisplayIconAd(String placementKey, String error);
    void didRefreshIconAd(String placementKey);
}
