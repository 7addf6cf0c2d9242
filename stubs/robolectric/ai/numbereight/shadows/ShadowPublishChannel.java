package ai.numbereight.shadows;

import ai.numbereight.sdk.common.QoSLevel;
import ai.numbereight.sdk.common.exceptions.ChannelClosed;
import ai.numbereight.sdk.common.exceptions.QoSError;
import ai.numbereight.sdk.engine.Engine;
import ai.numbereight.sdk.types.event.Event;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the publish channels of the SDK's missing native core `necore-jni`. Without an
 * event handler, requests are answered with the topic's last event.
 */
@Implements(Engine.PublishChannel.class)
public class ShadowPublishChannel {
  private final int id = ShadowSensor.ids.incrementAndGet();
  private final byte[] uuid = ShadowSubscription.newUuid();
  private NativeCore.Publisher publisher;
  private volatile boolean open;

  void open(Engine engine, String topic, Engine.EventHandler handler) {
    publisher = new NativeCore.Publisher(topic) {
      @Override
      void onRequest(Engine.RequestCallback callback) {
        if (handler != null) {
          handler.onRequest(callback);
        } else {
          Event last = engine.get(topic);
          if (last != null) callback.call(last);
        }
      }

      @Override
      QoSError onSetQoS(QoSLevel qos) {
        return handler != null ? handler.onSetQoS(qos) : null;
      }

      @Override
      void onStart() {
        if (handler != null) handler.onStart();
      }

      @Override
      void onStop() {
        if (handler != null) handler.onStop();
      }
    };
    open = true;
    NativeCore.register(publisher);
  }

  @Implementation
  protected void publish(Event event) {
    if (!open) throw NativeCore.<RuntimeException>sneaky(new ChannelClosed(publisher.topic));
    NativeCore.publish(publisher.topic, event);
  }

  @Implementation
  protected void close() throws ChannelClosed {
    if (!open) throw new ChannelClosed(publisher.topic);
    open = false;
    NativeCore.unregister(publisher);
  }

  @Implementation
  protected int getId() {
    return id;
  }

  @Implementation
  protected String getPath() {
    return publisher.topic;
  }

  @Implementation
  protected String getTopic() {
    return publisher.topic;
  }

  @Implementation
  protected byte[] getUuid() {
    return uuid.clone();
  }

  @Implementation
  protected boolean isActive() {
    return open && publisher.started;
  }

  @Implementation
  protected boolean isOpen() {
    return open;
  }
}
