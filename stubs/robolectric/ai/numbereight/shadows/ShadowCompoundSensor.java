package ai.numbereight.shadows;

import ai.numbereight.sdk.engine.Engine;
import ai.numbereight.sdk.engine.sensor.CompoundSensor;
import ai.numbereight.sdk.platform.PlatformServicesBox;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the compound-sensor side of the SDK's missing native core `necore-jni`: the same
 * per-sensor state as a sensor, plus subscriptions the sensor owns, grouped by topic and cancelled
 * on close.
 */
@Implements(CompoundSensor.class)
public class ShadowCompoundSensor extends ShadowSensor {
  private final Map<String, List<Engine.Subscription>> owned = new HashMap<>();

  @Override
  @Implementation
  protected void create(Engine engine, PlatformServicesBox platformServices, String topic) {
    super.create(engine, platformServices, topic);
  }

  /** prepareDependencies may throw RequirementNotFound, which propagates. */
  @Override
  @Implementation
  protected void init() {
    NativeCore.call(sensor, "prepareDependencies");
    super.init();
  }

  @Implementation
  protected void subscribe(String topic, String filter, Engine.Callback handler) {
    Engine.Subscription subscription = ShadowEngine.subscribe(engine, topic, filter, handler);
    synchronized (owned) {
      owned.computeIfAbsent(topic, t -> new ArrayList<>()).add(subscription);
    }
  }

  @Implementation
  protected void removeSubscriptions(String topic) {
    List<Engine.Subscription> list;
    synchronized (owned) {
      list = owned.remove(topic);
    }
    if (list != null) for (Engine.Subscription s : list) s.cancel();
  }

  @Override
  void onClose() {
    List<String> topics;
    synchronized (owned) {
      topics = new ArrayList<>(owned.keySet());
    }
    for (String topic : topics) removeSubscriptions(topic);
  }
}
