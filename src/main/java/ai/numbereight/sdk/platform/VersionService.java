/*
 * Version strings for the app, platform and SDK, read and written only through native getters and
 * setters, so the values live in native state. Callers use the singleton and call initialize,
 * which registers it with native code.
 */
package ai.numbereight.sdk.platform;

import org.jetbrains.annotations.NotNull;

public final class VersionService {
  @NotNull
  public final native String getAppBuild();

  @NotNull
  public final native String getAppName();

  @NotNull
  public final native String getAppVersion();

  @NotNull
  public final native String getPlatformVersion();

  @NotNull
  public final native String getSdkVersion();

  public final native void setAppBuild(@NotNull String appBuild);

  public final native void setAppName(@NotNull String appName);

  public final native void setAppVersion(@NotNull String appVersion);

  public final native void setPlatformVersion(@NotNull String platformVersion);

  public final native void setSdkVersion(@NotNull String sdkVersion);

  private native void register();

  public final void initialize() {
    this.register();
  }

  private VersionService() {
  }

  static {
    // Java allows assigning INSTANCE here even though its declaration comes later.
    INSTANCE = new VersionService();
  }

  @NotNull
  public static final VersionService INSTANCE;

}
