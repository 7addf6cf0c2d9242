/*
 * Publishes the readings of the default Android sensor of each of eight types, and
 * network-provider location fixes, as events on each sensor's topic through NativeCore. A
 * publisher is registered only when that sensor or an enabled network provider exists. Starting
 * the publisher adds the Android listener and stopping it removes it, a request replays the
 * engine's last event on the topic, and onSetQoS reports no error for any level. Readings carry
 * confidence 1, except locations, which use 1 divided by horizontal accuracy, with an accuracy of
 * 1 or less giving 1; for example, an accuracy of 20 gives 0.05. Uptime is the event's nanoseconds
 * divided by 1e9. Destroy unregisters the publisher, and a repeated call does nothing.
 */
package ai.numbereight.shadows;

import ai.numbereight.sdk.NumberEight;
import ai.numbereight.sdk.common.ContextLocationUtilsKt;
import ai.numbereight.sdk.common.QoSLevel;
import ai.numbereight.sdk.common.exceptions.QoSError;
import ai.numbereight.sdk.engine.Engine;
import ai.numbereight.sdk.platform.PlatformServicesBox;
import ai.numbereight.sdk.platform.sensors.Accelerometer;
import ai.numbereight.sdk.platform.sensors.AmbientLight;
import ai.numbereight.sdk.platform.sensors.Gyroscope;
import ai.numbereight.sdk.platform.sensors.Humidity;
import ai.numbereight.sdk.platform.sensors.LowPowerLocationSensor;
import ai.numbereight.sdk.platform.sensors.Magnetometer;
import ai.numbereight.sdk.platform.sensors.Pressure;
import ai.numbereight.sdk.platform.sensors.Proximity;
import ai.numbereight.sdk.platform.sensors.Temperature;
import ai.numbereight.sdk.types.NEDouble;
import ai.numbereight.sdk.types.NELocation;
import ai.numbereight.sdk.types.NEType;
import ai.numbereight.sdk.types.NEVector3D;
import ai.numbereight.sdk.types.event.Event;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the hardware sensors of the SDK's missing native core `necore-jni`. The eight
 * hardware sensors publish each reading of the context's SensorManager on their topic (three axes
 * as NEVector3D, one as NEDouble); LowPowerLocationSensor publishes network-provider fixes on
 * `location/low_power`. Each registers as its topic's publisher and listens while inference runs.
 */
public final class ShadowNativeSensors {
  private ShadowNativeSensors() {}

  /** A publisher that listens to the host while started; destroy unregisters it, idempotent. */
  abstract static class NativeSensor {
    private volatile NativeCore.Publisher publisher;
    String topic;
    String source;

    abstract void listen();

    abstract void unlisten();

    void register(Engine engine, String topic, String source) {
      this.topic = topic;
      this.source = source;
      publisher = new NativeCore.Publisher(topic) {
        @Override
        void onRequest(Engine.RequestCallback callback) {
          Event last = engine.get(topic);
          if (last != null) callback.call(last);
        }

        @Override
        QoSError onSetQoS(QoSLevel qos) {
          return null;
        }

        @Override
        void onStart() {
          listen();
        }

        @Override
        void onStop() {
          unlisten();
        }
      };
      NativeCore.register(publisher);
    }

    void unregister() {
      NativeCore.Publisher p = publisher;
      publisher = null;
      if (p != null) NativeCore.unregister(p);
    }

    void publish(NEType value, double confidence, double sensorUptime) {
      NativeCore.publish(topic, new Event(source, value, confidence, sensorUptime));
    }
  }

  /** Publishes the readings of the SensorManager's default sensor of a type; none without one. */
  abstract static class HardwareSensor extends NativeSensor implements SensorEventListener {
    private SensorManager manager;
    private Sensor sensor;
    private boolean threeAxes;

    void create(Engine engine, Context context, int type, boolean threeAxes, String topic, String source) {
      manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      sensor = manager == null ? null : manager.getDefaultSensor(type);
      this.threeAxes = threeAxes;
      if (sensor != null) register(engine, topic, source);
    }

    @Override
    void listen() {
      manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    void unlisten() {
      manager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
      float[] v = event.values;
      NEType value = threeAxes ? new NEVector3D(v[0], v[1], v[2]) : new NEDouble(v[0]);
      publish(value, 1.0, event.timestamp / 1_000_000_000.0);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
  }

  @Implements(Accelerometer.class)
  public static class ShadowAccelerometer extends HardwareSensor {
    @Implementation
    protected void create(Engine engine, PlatformServicesBox platformServices, Context context) {
      create(engine, context, Sensor.TYPE_ACCELEROMETER, true, NumberEight.kNETopicAccelerometer, "Accelerometer");
    }

    @Implementation
    protected void destroy() {
      unregister();
    }
  }

  @Implements(AmbientLight.class)
  public static class ShadowAmbientLight extends HardwareSensor {
    @Implementation
    protected void create(Engine engine, PlatformServicesBox platformServices, Context context) {
      create(engine, context, Sensor.TYPE_LIGHT, false, NumberEight.kNETopicAmbientLight, "AmbientLight");
    }

    @Implementation
    protected void destroy() {
      unregister();
    }
  }

  @Implements(Gyroscope.class)
  public static class ShadowGyroscope extends HardwareSensor {
    @Implementation
    protected void create(Engine engine, PlatformServicesBox platformServices, Context context) {
      create(engine, context, Sensor.TYPE_GYROSCOPE, true, NumberEight.kNETopicGyroscope, "Gyroscope");
    }

    @Implementation
    protected void destroy() {
      unregister();
    }
  }

  @Implements(Humidity.class)
  public static class ShadowHumidity extends HardwareSensor {
    @Implementation
    protected void create(Engine engine, PlatformServicesBox platformServices, Context context) {
      create(engine, context, Sensor.TYPE_RELATIVE_HUMIDITY, false, NumberEight.kNETopicAmbientHumidity, "Humidity");
    }

    @Implementation
    protected void destroy() {
      unregister();
    }
  }

  @Implements(Magnetometer.class)
  public static class ShadowMagnetometer extends HardwareSensor {
    @Implementation
    protected void create(Engine engine, PlatformServicesBox platformServices, Context context) {
      create(engine, context, Sensor.TYPE_MAGNETIC_FIELD, true, NumberEight.kNETopicMagnetometer, "Magnetometer");
    }

    @Implementation
    protected void destroy() {
      unregister();
    }
  }

  @Implements(Pressure.class)
  public static class ShadowPressure extends HardwareSensor {
    @Implementation
    protected void create(Engine engine, PlatformServicesBox platformServices, Context context) {
      create(engine, context, Sensor.TYPE_PRESSURE, false, NumberEight.kNETopicAmbientPressure, "Pressure");
    }

    @Implementation
    protected void destroy() {
      unregister();
    }
  }

  @Implements(Proximity.class)
  public static class ShadowProximity extends HardwareSensor {
    @Implementation
    protected void create(Engine engine, PlatformServicesBox platformServices, Context context) {
      create(engine, context, Sensor.TYPE_PROXIMITY, false, NumberEight.kNETopicProximity, "Proximity");
    }

    @Implementation
    protected void destroy() {
      unregister();
    }
  }

  @Implements(Temperature.class)
  public static class ShadowTemperature extends HardwareSensor {
    @Implementation
    protected void create(Engine engine, PlatformServicesBox platformServices, Context context) {
      create(engine, context, Sensor.TYPE_AMBIENT_TEMPERATURE, false, NumberEight.kNETopicAmbientTemperature, "Temperature");
    }

    @Implementation
    protected void destroy() {
      unregister();
    }
  }

  /**
   * Network-provider fixes on the main looper, with confidence 1 / horizontal accuracy capped at
   * 1, as the GPS sensor does. Without an enabled network provider it registers no publisher.
   */
  @Implements(LowPowerLocationSensor.class)
  public static class ShadowLowPowerLocationSensor extends NativeSensor implements LocationListener {
    private LocationManager manager;

    @Implementation
    protected void create(Engine engine, PlatformServicesBox platformServices, Context context) {
      manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      if (manager != null && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        register(engine, NumberEight.kNETopicLowPowerLocation, "Network Location Provider");
      }
    }

    @Implementation
    protected void destroy() {
      unregister();
    }

    @Override
    void listen() {
      manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0.0f, this, Looper.getMainLooper());
    }

    @Override
    void unlisten() {
      manager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
      NELocation value = ContextLocationUtilsKt.toNELocation(location);
      double accuracy = value.getHorizontalAccuracy();
      publish(value, accuracy <= 1.0 ? 1.0 : 1 / accuracy, location.getElapsedRealtimeNanos() / 1_000_000_000.0);
    }
  }
}
