/*
 * Base for the Java network implementations the native side calls into: register is native, and
 * subclasses implement httpRequest and finish each request by passing an HTTPResponse to
 * RequestCallback.call.
 */
package ai.numbereight.sdk.platform;

import ai.numbereight.sdk.common.annotations.NativeHandle;

import org.jetbrains.annotations.NotNull;

/**
 * The common methods for all Java-side network implementations.
 */
public abstract class AndroidHTTPService {
  public final native void register();

  @NativeHandle
  public abstract void httpRequest(@NotNull HTTPRequest request, @NotNull RequestCallback callback)
      throws IllegalArgumentException;

  /**
   * Wraps a native handle in mHandle; with a private constructor, other Java classes cannot create
   * one, so a callback only arrives as an argument to httpRequest.
   */
  public static final class RequestCallback {
    private long mHandle;

    @NativeHandle
    private static void getMHandle$annotations() {
    }

    public final native void call(@NotNull HTTPResponse response);

    private RequestCallback() {
    }
  }
}
