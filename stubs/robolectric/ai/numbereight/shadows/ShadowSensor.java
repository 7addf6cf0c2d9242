package ai.numbereight.shadows;

import ai.numbereight.sdk.common.QoSLevel;
import ai.numbereight.sdk.common.exceptions.ChannelClosed;
import ai.numbereight.sdk.common.exceptions.QoSError;
import ai.numbereight.sdk.engine.Engine;
import ai.numbereight.sdk.engine.sensor.Sensor;
import ai.numbereight.sdk.platform.PlatformServicesBox;
import ai.numbereight.sdk.types.event.Event;
import android.os.Handler;
import android.os.Looper;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands in for the sensor side of the SDK's missing native core `necore-jni`: init registers the
 * sensor as its topic's publisher, the engine drives its onStart/onStop/onRequest/onSetQoS hooks,
 * and `every` tasks run on a Handler of the main looper.
 */
@Implements(Sensor.class)
public class ShadowSensor {
  static final AtomicInteger ids = new AtomicInteger();
  private static final AtomicInteger taskIds = new AtomicInteger();

  @RealObject protected Sensor sensor;
  protected Engine engine;
  private final int id = ids.incrementAndGet();
  private String topic = "";
  private volatile boolean initialized;
  private volatile boolean closed;
  private NativeCore.Publisher publisher;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Map<ByteBuffer, Runnable> tasks = new HashMap<>();

  @Implementation
  protected void create(Engine engine, PlatformServicesBox platformServices, String topic) {
    this.engine = engine;
    this.topic = topic;
  }

  @Implementation
  protected void init() {
    if (initialized || closed) return;
    initialized = true;
    publisher = new NativeCore.Publisher(topic) {
      @Override
      void onRequest(Engine.RequestCallback callback) {
        NativeCore.call(sensor, "onRequest", callback);
      }

      @Override
      QoSError onSetQoS(QoSLevel qos) {
        return (QoSError) NativeCore.call(sensor, "onSetQoS", qos);
      }

      @Override
      void onStart() {
        NativeCore.call(sensor, "onStart");
      }

      @Override
      void onStop() {
        NativeCore.call(sensor, "onStop");
      }
    };
    NativeCore.register(publisher);
  }

  @Implementation
  protected void publish(Event event) throws ChannelClosed {
    if (closed) throw new ChannelClosed("Sensor on " + topic + " is closed");
    NativeCore.publish(topic, event);
  }

  /** Runs the task every interval (first run after one interval) until cancelled or closed. */
  @Implementation
  protected byte[] everyMicros(long micros, Runnable task) {
    long millis = Math.max(1, micros / 1000);
    ByteBuffer key = ByteBuffer.allocate(8).putLong(0, ((long) id << 32) | taskIds.incrementAndGet());
    Runnable repeat = new Runnable() {
      @Override
      public void run() {
        handler.postDelayed(this, millis);
        task.run();
      }
    };
    synchronized (tasks) {
      tasks.put(key, repeat);
    }
    handler.postDelayed(repeat, millis);
    return key.array();
  }

  @Implementation
  protected void cancelTask(byte[] taskId) {
    Runnable repeat;
    synchronized (tasks) {
      repeat = tasks.remove(ByteBuffer.wrap(taskId));
    }
    if (repeat != null) handler.removeCallbacks(repeat);
  }

  /** Idempotent: stops the sensor if started, unregisters it and cancels its tasks. */
  @Implementation
  protected void close() {
    if (closed) return;
    closed = true;
    if (publisher != null) NativeCore.unregister(publisher);
    synchronized (tasks) {
      for (Runnable repeat : tasks.values()) handler.removeCallbacks(repeat);
      tasks.clear();
    }
    onClose();
  }

  void onClose() {}

  @Implementation
  protected String getPath() {
    return topic;
  }

  @Implementation
  protected int getId() {
    return id;
  }

  @Implementation
  protected String getTopic() {
    return topic;
  }

  @Implementation
  protected boolean isActive() {
    NativeCore.Publisher p = publisher;
    return !closed && p != null && p.started;
  }

  @Implementation
  protected boolean isInitialized() {
    return initialized;
  }
}
