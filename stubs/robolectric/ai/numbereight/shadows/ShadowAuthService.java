package ai.numbereight.shadows;

import ai.numbereight.sdk.platform.AuthService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the auth service of the SDK's missing native core `necore-jni`. The API-key check
 * stands for the vendor's licence server and always refuses: authUpdated(false, null), whatever
 * the key.
 */
@Implements(AuthService.class)
public class ShadowAuthService {
  @Implementation
  protected void checkApiKeyNative(String apiKey, AuthService.AuthCallback callback) {
    callback.authUpdated(false, null);
  }

  @Implementation
  protected void setApiKey(String apiKey) {
    synchronized (NativeCore.lock()) {
      NativeCore.values.put("apiKey", apiKey);
    }
  }

  @Implementation
  protected String getApiKey() {
    synchronized (NativeCore.lock()) {
      return NativeCore.values.getOrDefault("apiKey", "");
    }
  }
}
