package ai.numbereight.shadows;

import ai.numbereight.sdk.ConsentOptions;
import ai.numbereight.sdk.common.QoSLevel;
import ai.numbereight.sdk.common.exceptions.QoSError;
import ai.numbereight.sdk.engine.Engine;
import ai.numbereight.sdk.types.event.Event;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;

/**
 * Stands in for the SDK's missing native core `necore-jni`: the state its engine and services keep
 * (publishers, subscriptions, last event per topic, consent, service values, cache observers) and
 * the filters.
 * The state belongs to the running application: a new one (each Robolectric test) starts afresh.
 */
public final class NativeCore {
  private static final Object LOCK = new Object();
  private static Object application;
  static final List<Publisher> publishers = new ArrayList<>();
  static final List<ShadowSubscription> subscriptions = new ArrayList<>();
  static final Map<String, Event> lastEvents = new HashMap<>();
  static final Map<String, String> values = new HashMap<>();
  static final Map<String, ShadowServices.CacheObserving> cacheObservers = new HashMap<>();
  static boolean running;
  static ConsentOptions consent;

  private NativeCore() {}

  /** The lock guarding the state, which is first cleared if the application changed. */
  static Object lock() {
    synchronized (LOCK) {
      Object app = RuntimeEnvironment.getApplication();
      if (app != application) {
        application = app;
        publishers.clear();
        subscriptions.clear();
        lastEvents.clear();
        values.clear();
        cacheObservers.clear();
        running = false;
        consent = null;
      }
    }
    return LOCK;
  }

  /** A topic's publisher (a sensor or a publish channel) and the up-calls the engine makes on it. */
  abstract static class Publisher {
    final String topic;
    boolean started;

    Publisher(String topic) {
      this.topic = topic;
    }

    abstract void onRequest(Engine.RequestCallback callback);

    abstract QoSError onSetQoS(QoSLevel qos);

    abstract void onStart();

    abstract void onStop();
  }

  /** Registers a publisher; while inference runs it is started at once. */
  static void register(Publisher p) {
    boolean run;
    synchronized (lock()) {
      publishers.add(p);
      run = running;
    }
    if (run) start(p);
  }

  /** Unregisters and stops a publisher; one left from an earlier application is only dropped. */
  static void unregister(Publisher p) {
    boolean current;
    synchronized (lock()) {
      current = publishers.remove(p);
    }
    if (current) stop(p);
  }

  static Publisher publisher(String topic) {
    synchronized (lock()) {
      for (Publisher p : publishers) if (p.topic.equals(topic)) return p;
    }
    return null;
  }

  static void start(Publisher p) {
    synchronized (p) {
      if (p.started) return;
      p.started = true;
    }
    p.onStart();
  }

  static void stop(Publisher p) {
    synchronized (p) {
      if (!p.started) return;
      p.started = false;
    }
    p.onStop();
  }

  static void setRunning(boolean run) {
    List<Publisher> all;
    synchronized (lock()) {
      running = run;
      all = new ArrayList<>(publishers);
    }
    for (Publisher p : all) {
      if (run) start(p); else stop(p);
    }
  }

  /** Keeps the event as the topic's last one and hands it to a copy of the subscriptions. */
  static void publish(String topic, Event event) {
    List<ShadowSubscription> targets;
    synchronized (lock()) {
      lastEvents.put(topic, event);
      targets = new ArrayList<>(subscriptions);
    }
    for (ShadowSubscription s : targets) s.deliver(topic, event);
  }

  /** Calls a (possibly protected) member of the SDK, rethrowing what it throws. */
  static Object call(Object target, String name, Object... args) {
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
        m.setAccessible(true);
        try {
          return m.invoke(target, args);
        } catch (InvocationTargetException e) {
          throw NativeCore.<RuntimeException>sneaky(e.getCause());
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    throw new IllegalArgumentException(name);
  }

  @SuppressWarnings("unchecked")
  static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
    throw (T) t;
  }

  /**
   * Filter stages joined by '|', applied left to right; empty stages are allowed. `type:X` keeps
   * events whose value type is X or NEX; `unique`/`uniq` drops an event whose values equal the last
   * one seen (`:1` compares the most probable value only). average/movavg, sigchange, hyst and
   * unknown stages pass events through.
   */
  static final class Filter {
    private final List<String[]> stages = new ArrayList<>();
    private final Map<Integer, Object> seen = new HashMap<>();

    Filter(String spec) {
      if (spec != null) {
        for (String stage : spec.split("\\|", -1)) stages.add(stage.trim().split(":", 2));
      }
    }

    synchronized boolean pass(Event event) {
      List<Event.ValuePair> vals = event.values();
      for (int i = 0; i < stages.size(); i++) {
        String[] stage = stages.get(i);
        switch (stage[0]) {
          case "type":
            String type = event.getType();
            if (stage.length < 2 || !(type.equals(stage[1]) || type.equals("NE" + stage[1]))) {
              return false;
            }
            break;
          case "unique":
          case "uniq":
            boolean first = stage.length > 1 && stage[1].equals("1") && !vals.isEmpty();
            Object key = first ? vals.get(0).getValue() : vals;
            if (seen.containsKey(i) && key.equals(seen.get(i))) return false;
            seen.put(i, key);
            break;
          default:
            break;
        }
      }
      return true;
    }
  }
}
