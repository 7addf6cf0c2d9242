// Stand-in for the ad SDK (an ad service, not rebuilt): a purchase as its callbacks report it.
package com.draviza.sdk.inapp;

import org.json.JSONObject;

public class CAInAppDetails
{
    final String productId;
    final String orderId;

    public CAInAppDetails(String productId, String orderId)
    {
        this.productId = productId;
        this.orderId = orderId;
    }

    public String toJson()
    {
        return "{\"productId\":" + JSONObject.quote(productId) + ",\"orderId\":" + JSONObject.quote(orderId) + "}";
    }
}
