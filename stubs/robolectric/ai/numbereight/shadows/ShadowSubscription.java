package ai.numbereight.shadows;

import ai.numbereight.sdk.engine.Engine;
import ai.numbereight.sdk.types.event.Event;
import java.nio.ByteBuffer;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the subscriptions of the SDK's missing native core `necore-jni`. */
@Implements(Engine.Subscription.class)
public class ShadowSubscription {
  private final byte[] uuid = newUuid();
  private String topic = "";
  private NativeCore.Filter filter;
  private Engine.Callback callback;
  private volatile boolean cancelled;

  static byte[] newUuid() {
    UUID id = UUID.randomUUID();
    return ByteBuffer.allocate(16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).array();
  }

  void attach(String topic, String filter, Engine.Callback callback) {
    this.topic = topic;
    this.filter = new NativeCore.Filter(filter);
    this.callback = callback;
    synchronized (NativeCore.lock()) {
      NativeCore.subscriptions.add(this);
    }
  }

  /** Checked again per event, since a callback may cancel subscriptions during dispatch. */
  void deliver(String eventTopic, Event event) {
    if (!cancelled && topic.equals(eventTopic) && filter.pass(event) && !cancelled) {
      callback.call(eventTopic, event);
    }
  }

  @Implementation
  protected String getTopic() {
    return topic;
  }

  @Implementation
  protected byte[] getUuid() {
    return uuid.clone();
  }

  @Implementation
  protected void cancel() {
    cancelled = true;
    synchronized (NativeCore.lock()) {
      NativeCore.subscriptions.remove(this);
    }
  }
}
