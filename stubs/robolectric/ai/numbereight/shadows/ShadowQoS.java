package ai.numbereight.shadows;

import ai.numbereight.sdk.common.QoSLevel;
import ai.numbereight.sdk.common.exceptions.QoSError;
import ai.numbereight.sdk.common.exceptions.QoSErrorType;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/** Stands in for the QoS values of the SDK's missing native core `necore-jni`. */
public final class ShadowQoS {
  private ShadowQoS() {}

  /** The frequencies are also written to the fields QoSLevel.hashCode reads. */
  @Implements(QoSLevel.class)
  public static class ShadowQoSLevel {
    @RealObject private QoSLevel level;
    private double min;
    private double max;

    @Implementation protected double getMinFrequency() { return min; }
    @Implementation protected double getMaxFrequency() { return max; }

    @Implementation
    protected void setMinFrequency(double v) {
      min = v;
      ReflectionHelpers.setField(level, "storedMinFrequency", v);
    }

    @Implementation
    protected void setMaxFrequency(double v) {
      max = v;
      ReflectionHelpers.setField(level, "storedMaxFrequency", v);
    }
  }

  @Implements(QoSError.class)
  public static class ShadowQoSError {
    private QoSErrorType type;
    private String what;
    private QoSLevel requested;
    private QoSLevel limits;

    @Implementation
    protected void create(QoSErrorType type, String what, QoSLevel requested, QoSLevel limits) {
      this.type = type;
      this.what = what;
      this.requested = requested;
      this.limits = limits;
    }

    @Implementation protected String getMessage() { return what != null ? what : String.valueOf(type); }
    @Implementation protected QoSErrorType getType() { return type; }
    @Implementation protected QoSLevel getRequested() { return requested; }
    @Implementation protected QoSLevel getLimits() { return limits; }
  }
}
