package ai.numbereight.shadows;

import ai.numbereight.sdk.common.Log;
import ai.numbereight.sdk.platform.AndroidHTTPService;
import ai.numbereight.sdk.platform.CacheService;
import ai.numbereight.sdk.platform.LocaleService;
import ai.numbereight.sdk.platform.LooperAsyncService;
import ai.numbereight.sdk.platform.ServiceManager;
import ai.numbereight.sdk.platform.VersionService;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the platform-service side of the SDK's missing native core `necore-jni`. The
 * native core would call back into the registered services; the stand-in needs none of them, so
 * registering is a no-op (and does not block the looper it runs on). Version values and the API
 * key are kept in NativeCore; ServiceManager.clear drops them and clears the cache service's store.
 * The cache service stores through its Kotlin hooks and calls its observers back on changes.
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

  @Implements(LooperAsyncService.class)
  public static class ShadowLooperAsyncService {
    @Implementation protected void register() {}
  }

  /** A cache observer: the key and visibility it follows and the callback it calls. */
  static final class CacheObserving {
    final String key;
    final CacheService.Visibility visibility;
    final CacheService.ObserverCallback callback;

    CacheObserving(String key, CacheService.Visibility visibility, CacheService.ObserverCallback callback) {
      this.key = key;
      this.visibility = visibility;
      this.callback = callback;
    }
  }

  @Implements(CacheService.class)
  public static class ShadowCacheService {
    @Implementation protected void register() {}

    @Implementation
    protected void set(String key, String value, CacheService.Visibility visibility) {
      NativeCore.call(CacheService.INSTANCE, "setImpl", key, value, visibility);
    }

    @Implementation
    protected String get(String key, CacheService.Visibility visibility) {
      return (String) NativeCore.call(CacheService.INSTANCE, "getImpl", key, visibility);
    }

    @Implementation
    protected void remove(String key, CacheService.Visibility visibility) {
      NativeCore.call(CacheService.INSTANCE, "removeImpl", key, visibility);
    }

    @Implementation
    protected void clear() {
      NativeCore.call(CacheService.INSTANCE, "clearImpl");
    }

    @Implementation
    protected CacheService.Observer observe(
        String key, CacheService.Visibility visibility, CacheService.ObserverCallback callback) {
      NativeCore.call(CacheService.INSTANCE, "observeImpl", key, visibility);
      String uuid = UUID.randomUUID().toString();
      synchronized (NativeCore.lock()) {
        NativeCore.cacheObservers.put(uuid, new CacheObserving(key, visibility, callback));
      }
      CacheService.Observer observer = new CacheService.Observer();
      try {
        Field field = CacheService.Observer.class.getDeclaredField("uuid");
        field.setAccessible(true);
        field.set(observer, uuid);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
      return observer;
    }

    @Implementation
    protected void emitStorageChange(String key, String value, CacheService.Visibility visibility) {
      List<CacheObserving> targets = new ArrayList<>();
      synchronized (NativeCore.lock()) {
        for (CacheObserving o : NativeCore.cacheObservers.values()) {
          if (o.key.equals(key) && o.visibility == visibility) targets.add(o);
        }
      }
      for (CacheObserving o : targets) o.callback.onChange(value);
    }
  }

  /** Cancelling twice is harmless; the key is unobserved once no observer of it is left. */
  @Implements(CacheService.Observer.class)
  public static class ShadowCacheObserver {
    @Implementation
    protected void cancelImpl(String uuid) {
      CacheObserving gone;
      boolean last = true;
      synchronized (NativeCore.lock()) {
        gone = NativeCore.cacheObservers.remove(uuid);
        if (gone == null) return;
        for (CacheObserving o : NativeCore.cacheObservers.values()) {
          if (o.key.equals(gone.key) && o.visibility == gone.visibility) last = false;
        }
      }
      if (last) NativeCore.call(CacheService.INSTANCE, "unobserveImpl", gone.key, gone.visibility);
    }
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
