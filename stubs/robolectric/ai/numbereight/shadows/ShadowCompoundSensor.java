package ai.numbereight.shadows;

import ai.numbereight.sdk.common.exceptions.RequirementNotFound;
import ai.numbereight.sdk.engine.Engine;
import ai.numbereight.sdk.engine.sensor.CompoundSensor;
import ai.numbereight.sdk.platform.PlatformServicesBox;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the compound-sensor side of the SDK's missing native core `necore-jni`: the same
 * per-sensor state as a sensor, plus subscriptions the sensor owns, grouped by topic, paused and
 * resumed per topic, and cancelled on close.
 */
@Implements(CompoundSensor.class)
public class ShadowCompoundSensor extends ShadowSensor {
  private final Map<String, List<Engine.Subscription>> owned = new HashMap<>();
  private final Set<String> paused = new HashSet<>();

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
    Engine.Subscription subscription = ShadowEngine.subscribe(engine, topic, filter, (t, event) -> {
      if (areSubscriptionsEnabled(t)) handler.call(t, event);
    });
    synchronized (owned) {
      owned.computeIfAbsent(topic, t -> new ArrayList<>()).add(subscription);
    }
  }

  /** Subscribes when the topic has a publisher; otherwise throws RequirementNotFound. */
  @Implementation
  protected void require(String topic, String filter, Engine.Callback handler) {
    if (!optional(topic, filter, handler)) {
      throw NativeCore.<RuntimeException>sneaky(new RequirementNotFound(topic));
    }
  }

  @Implementation
  protected boolean optional(String topic, String filter, Engine.Callback handler) {
    if (NativeCore.publisher(topic) == null) return false;
    subscribe(topic, filter, handler);
    return true;
  }

  @Implementation
  protected void pauseSubscriptions(String topic) {
    synchronized (owned) {
      paused.add(topic);
    }
  }

  @Implementation
  protected void resumeSubscriptions(String topic) {
    synchronized (owned) {
      paused.remove(topic);
    }
  }

  @Implementation
  protected boolean areSubscriptionsEnabled(String topic) {
    synchronized (owned) {
      return !paused.contains(topic);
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
