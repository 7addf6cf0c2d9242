package ai.numbereight.shadows;

import ai.numbereight.sdk.ConsentOptions;
import ai.numbereight.sdk.platform.ConsentService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the consent service of the SDK's missing native core `necore-jni`: it keeps the
 * current options (default ones until set) and reports a change through onConsentChange.
 */
@Implements(ConsentService.class)
public class ShadowConsentService {
  /** The IAB vendor id the stand-in answers with. */
  public static final int IAB_VENDOR_ID = 1000;

  @Implementation
  protected static int getIABVendorId() {
    return IAB_VENDOR_ID;
  }

  @Implementation
  protected ConsentOptions getNative() {
    synchronized (NativeCore.lock()) {
      if (NativeCore.consent == null) NativeCore.consent = new ConsentOptions();
      return NativeCore.consent.clone();
    }
  }

  @Implementation
  protected void setNative(ConsentOptions consent) {
    ConsentOptions copy = consent.clone();
    synchronized (NativeCore.lock()) {
      if (copy.equals(NativeCore.consent != null ? NativeCore.consent : new ConsentOptions())) return;
      NativeCore.consent = copy;
    }
    ConsentService.onConsentChange(copy.clone());
  }
}
