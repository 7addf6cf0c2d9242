// Stand-in for the ad SDK (an ad service, not rebuilt): a failed purchase as its callback reports it.
package com.draviza.sdk.inapp;

import org.json.JSONObject;

public class CAInAppError
{
    final int code;
    final String message;

    public CAInAppError(int code, String message)
    {
        this.code = code;
        this.message = message;
    }

    public String toJson()
    {
        return "{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}";
    }
}
