package ai.numbereight.shadows;

import ai.numbereight.sdk.common.Log;
import ai.numbereight.sdk.platform.AndroidHTTPService;
import ai.numbereight.sdk.platform.CacheService;
import ai.numbereight.sdk.platform.LocaleService;
import ai.numbereight.sdk.platform.LooperAsyncService;
import ai.numbereight.sdk.platform.PlatformServicesBox;
import ai.numbereight.sdk.platform.ServiceManager;
import ai.numbereight.sdk.platform.VersionService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the platform-service side of the SDK's missing native core `necore-jni`. The
 * native core would call back into the registered services; the stand-in needs none of them, so
 * registering is a no-op (and does not block the looper it runs on). Version values and the API
 * key are kept in NativeCore; ServiceManager.clear drops them and clears the cache service's store.
 */
public final class ShadowServices {
  private ShadowServices() {}

  @Implements(VersionService.class)
  public static class ShadowVersionService {
    private static String get(String key) {
      synchronized (NativeCore.lock()) {
        return NativeCore.values.getOrDefault(key, "");
      }
    }

    private static void set(String key, String value) {
      synchronized (NativeCore.lock()) {
        NativeCore.values.put(key, value);
      }
    }

    @Implementation protected void setPlatformVersion(String v) { set("platformVersion", v); }
    @Implementation protected void setSdkVersion(String v) { set("sdkVersion", v); }
    @Implementation protected void setAppName(String v) { set("appName", v); }
    @Implementation protected void setAppVersion(String v) { set("appVersion", v); }
    @Implementation protected void setAppBuild(String v) { set("appBuild", v); }
    @Implementation protected String getPlatformVersion() { return get("platformVersion"); }
    @Implementation protected String getSdkVersion() { return get("sdkVersion"); }
    @Implementation protected String getAppName() { return get("appName"); }
    @Implementation protected String getAppVersion() { return get("appVersion"); }
    @Implementation protected String getAppBuild() { return get("appBuild"); }
    @Implementation protected void register() {}
  }

  @Implements(ServiceManager.class)
  public static class ShadowServiceManager {
    @Implementation
    protected void clear() {
      synchronized (NativeCore.lock()) {
        NativeCore.values.clear();
      }
      try {
        NativeCore.call(CacheService.INSTANCE, "clearImpl");
      } catch (IllegalStateException noContext) {
        // Nothing cached before the SDK had a context.
      }
    }
  }

  @Implements(PlatformServicesBox.class)
  public static class ShadowPlatformServicesBox {
    String modelPath;
    String persistencePath;

    @Implementation
    protected void create(String modelPath, String persistencePath) {
      this.modelPath = modelPath;
      this.persistencePath = persistencePath;
    }
  }

  @Implements(LooperAsyncService.class)
  public static class ShadowLooperAsyncService {
    @Implementation protected void register() {}
  }

  @Implements(CacheService.class)
  public static class ShadowCacheService {
    @Implementation protected void register() {}
  }

  @Implements(LocaleService.class)
  public static class ShadowLocaleService {
    @Implementation protected void register() {}
  }

  @Implements(Log.class)
  public static class ShadowLog {
    @Implementation protected void register() {}
  }

  @Implements(AndroidHTTPService.class)
  public static class ShadowAndroidHTTPService {
    @Implementation protected void register() {}
  }
}
