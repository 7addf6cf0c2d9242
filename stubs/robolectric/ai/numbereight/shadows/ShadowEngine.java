package ai.numbereight.shadows;

import ai.numbereight.sdk.common.QoSLevel;
import ai.numbereight.sdk.common.exceptions.QoSError;
import ai.numbereight.sdk.engine.Engine;
import ai.numbereight.sdk.platform.PlatformServicesBox;
import ai.numbereight.sdk.types.event.Event;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * Stands in for the engine of the SDK's missing native core `necore-jni`: a pub/sub engine over
 * NativeCore's state. create/destroy need no work, the state being NativeCore's.
 */
@Implements(Engine.class)
public class ShadowEngine {
  @RealObject private Engine engine;

  /**
   * This stub always returns the same fixed text, whereas the SDK's engine reports the version of
   * the engine it ships.
   */
  @Implementation
  protected static String VERSION() {
    return "1.0.0-standin";
  }

  /** A live subscription delivering later events on the topic that pass the filter. */
  static Engine.Subscription subscribe(Engine engine, String topic, String filter, Engine.Callback callback) {
    Engine.Subscription subscription = engine.new Subscription();
    ((ShadowSubscription) Shadow.extract(subscription)).attach(topic, filter, callback);
    return subscription;
  }

  @Implementation
  protected Engine.Subscription subscribe(
      String topic, String filter, QoSLevel qos, Engine.QoSCallback qosCallback, Engine.Callback callback) {
    Engine.Subscription subscription = subscribe(engine, topic, filter, callback);
    NativeCore.Publisher publisher = NativeCore.publisher(topic);
    if (qos != null && publisher != null) {
      QoSError error = publisher.onSetQoS(qos);
      if (error != null && qosCallback != null) qosCallback.notifyQoSViolation(topic, error);
    }
    return subscription;
  }

  @Implementation
  protected Event get(String topic, String filter) {
    Event event;
    synchronized (NativeCore.lock()) {
      event = NativeCore.lastEvents.get(topic);
    }
    return event != null && new NativeCore.Filter(filter).pass(event) ? event : null;
  }

  @Implementation
  protected boolean publisherExists(String topic) {
    return NativeCore.publisher(topic) != null;
  }

  /** Asks the topic's publisher through its onRequest; false when the topic has none. */
  @Implementation
  protected boolean request(String topic, String filter, Engine.Callback callback) {
    NativeCore.Publisher publisher = NativeCore.publisher(topic);
    if (publisher == null) return false;
    NativeCore.Filter f = new NativeCore.Filter(filter);
    publisher.onRequest(event -> {
      if (f.pass(event)) callback.call(topic, event);
    });
    return true;
  }

  @Implementation
  protected Engine.PublishChannel registerPublisher(String topic) {
    return registerPublisher(topic, null);
  }

  @Implementation
  protected Engine.PublishChannel registerPublisher(String topic, Engine.EventHandler handler) {
    Engine.PublishChannel channel = engine.new PublishChannel();
    ((ShadowPublishChannel) Shadow.extract(channel)).open(engine, topic, handler);
    return channel;
  }

  @Implementation
  protected void startInference(PlatformServicesBox platformServices) {
    NativeCore.setRunning(true);
  }

  @Implementation
  protected void stopInference() {
    NativeCore.setRunning(false);
  }
}
