package ai.numbereight.shadows;

import ai.numbereight.sdk.ConsentOptions;
import ai.numbereight.sdk.types.ConsentOptionsProperty;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stands in for the consent options of the SDK's missing native core `necore-jni`: one flag per
 * ConsentOptionsProperty ordinal. A new object grants what a consent string never sets (sensor
 * access, linking devices, device info, security, diagnostics) and denies the rest.
 */
@Implements(ConsentOptions.class)
public class ShadowConsentOptions {
  private static final int BEGIN = ConsentOptionsProperty.ConsentOptionsProperty_begin.ordinal();
  private static final int END = ConsentOptionsProperty.ConsentOptionsProperty_end.ordinal();
  private final boolean[] flags = new boolean[END + 1];

  @Implementation
  protected void create(String consentString) {
    for (ConsentOptionsProperty p : new ConsentOptionsProperty[] {
        ConsentOptionsProperty.ALLOW_SENSOR_ACCESS, ConsentOptionsProperty.ALLOW_LINKING_DEVICES,
        ConsentOptionsProperty.ALLOW_USE_OF_DEVICE_INFO, ConsentOptionsProperty.ALLOW_USE_FOR_SECURITY,
        ConsentOptionsProperty.ALLOW_USE_FOR_DIAGNOSTICS}) {
      flags[p.ordinal()] = true;
    }
  }

  @Implementation
  protected synchronized boolean getNative(int ordinal) {
    return flags[ordinal];
  }

  @Implementation
  protected synchronized void setNative(int ordinal, boolean value) {
    flags[ordinal] = value;
  }

  @Implementation
  protected ConsentOptions clone() {
    ConsentOptions copy = new ConsentOptions();
    ShadowConsentOptions target = Shadow.extract(copy);
    synchronized (this) {
      System.arraycopy(flags, 0, target.flags, 0, flags.length);
    }
    return copy;
  }

  /** One printable line: a 0/1 digit per property, in ordinal order. */
  @Implementation
  protected synchronized String serialize() {
    StringBuilder b = new StringBuilder();
    for (int i = BEGIN + 1; i < END; i++) b.append(flags[i] ? '1' : '0');
    return b.toString();
  }

  @Implementation
  @Override
  public boolean equals(Object other) {
    return other instanceof ConsentOptions
        && serialize().equals(((ConsentOptions) other).serialize());
  }

  @Implementation
  @Override
  public int hashCode() {
    return serialize().hashCode();
  }

  @Implementation
  protected static ConsentOptions withConsentToAll() {
    return withAll(true);
  }

  @Implementation
  protected static ConsentOptions withConsentToNone() {
    return withAll(false);
  }

  private static ConsentOptions withAll(boolean value) {
    ConsentOptions options = new ConsentOptions();
    ShadowConsentOptions shadow = Shadow.extract(options);
    Arrays.fill(shadow.flags, BEGIN + 1, END, value);
    return options;
  }
}
