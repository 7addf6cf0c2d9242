/*
 * Keeps HTTP request and response values in plain fields with empty defaults, copies header maps
 * when they are set, builds a URL by joining host and path, turns an out-of-range method number
 * into GET, and queues each response that a callback receives.
 */
package ai.numbereight.shadows;

import ai.numbereight.sdk.platform.AndroidHTTPService;
import ai.numbereight.sdk.platform.HTTPRequest;
import ai.numbereight.sdk.platform.HTTPResponse;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the HTTP request/response values of the SDK's missing native core `necore-jni`:
 * plain fields. A request's URL is its host (scheme and authority) followed by its path. A request
 * callback keeps the responses the HTTP service hands back to the core.
 */
public final class ShadowHTTP {
  private ShadowHTTP() {}

  @Implements(HTTPRequest.class)
  public static class ShadowHTTPRequest {
    private int method;
    private String host = "";
    private String path = "";
    private String data = "";
    private Map<String, String> headers = Collections.emptyMap();

    @Implementation protected int getMethodNative() { return method; }
    @Implementation protected void setMethodNative(int v) { method = v; }
    @Implementation protected String getHost() { return host; }
    @Implementation protected void setHost(String v) { host = v; }
    @Implementation protected String getPath() { return path; }
    @Implementation protected void setPath(String v) { path = v; }
    @Implementation protected String getData() { return data; }
    @Implementation protected void setData(String v) { data = v; }
    @Implementation protected Map<String, String> getHeaders() { return headers; }
    @Implementation protected void setHeaders(Map<String, String> v) { headers = new HashMap<>(v); }
    @Implementation protected String getUrl() { return host + path; }

    @Implementation
    protected String getMethodStr() {
      HTTPRequest.Method2[] all = HTTPRequest.Method2.values();
      return (method >= 0 && method < all.length ? all[method] : HTTPRequest.Method2.GET).name();
    }
  }

  @Implements(HTTPResponse.class)
  public static class ShadowHTTPResponse {
    private int statusCode;
    private String data = "";
    private HTTPRequest request;
    private Map<String, String> headers = Collections.emptyMap();

    @Implementation protected int getStatusCode() { return statusCode; }
    @Implementation protected void setStatusCode(int v) { statusCode = v; }
    @Implementation protected String getData() { return data; }
    @Implementation protected void setData(String v) { data = v; }
    @Implementation protected HTTPRequest getRequest() { return request; }
    @Implementation protected void setRequest(HTTPRequest v) { request = v; }
    @Implementation protected Map<String, String> getHeaders() { return headers; }
    @Implementation protected void setHeaders(Map<String, String> v) { headers = new HashMap<>(v); }
  }

  @Implements(AndroidHTTPService.RequestCallback.class)
  public static class ShadowRequestCallback {
    public final BlockingQueue<HTTPResponse> responses = new LinkedBlockingQueue<>();

    @Implementation protected void call(HTTPResponse response) { responses.add(response); }
  }
}
