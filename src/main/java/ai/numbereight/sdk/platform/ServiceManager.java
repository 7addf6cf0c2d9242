/*
 * Holds one reference to each platform service singleton and, through initAll, registers them all
 * with native code. initAll first waits for Looper registration to finish on its own thread, then
 * registers auth, cache, consent, HTTP, locale and version services in that order on the calling
 * thread.
 */
package ai.numbereight.sdk.platform;

import org.jetbrains.annotations.NotNull;

public final class ServiceManager {
  @NotNull
  private static final LooperAsyncService looperService;
  @NotNull
  private static final AuthService authService;
  @NotNull
  private static final CacheService cacheService;
  @NotNull
  private static final ConsentService consentService;
  @NotNull
  private static final OkHttpService.OkHttpServiceCompanion httpService;
  @NotNull
  private static final LocaleService localeService;
  @NotNull
  private static final VersionService versionService;
  @NotNull
  public static final ServiceManager INSTANCE;

  /**
   * Native call whose effect is not visible in Java.
   */
  public final native void clear();

  public final void initAll() {
    // Blocks until registration has run on the Looper, so the registrations below happen only
    // after it completes.
    looperService.runOnLooperAndWait();
    authService.registerAuth();
    cacheService.registerCache();
    consentService.registerConsent();
    httpService.registerService();
    localeService.initialize();
    versionService.initialize();
  }

  private ServiceManager() {
  }

  static {
    INSTANCE = new ServiceManager();
    looperService = LooperAsyncService.INSTANCE;
    authService = AuthService.INSTANCE;
    cacheService = CacheService.INSTANCE;
    consentService = ConsentService.INSTANCE;
    httpService = OkHttpService.OkHttpServiceCompanion;
    localeService = LocaleService.INSTANCE;
    versionService = VersionService.INSTANCE;
  }
}
