/*
 * Keeps a glimpse's possibilities, topic and sensor uptime in plain fields, stamps its creation
 * time from the system clock on create, and serializes them as one line ending in value@confidence
 * pairs.
 */
package ai.numbereight.shadows;

import ai.numbereight.sdk.types.event.Glimpse;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the glimpses of the SDK's missing native core `necore-jni`: possibilities in the given order. */
@Implements(Glimpse.class)
public class ShadowGlimpse {
  private List<Glimpse.ValuePair<?>> possibilities = Collections.emptyList();
  private String topic = "";
  private double sensorUptime;
  private Date createdAt;

  @Implementation
  protected void create(List<Glimpse.ValuePair<?>> values, String topic, double sensorUptime) {
    this.possibilities = Collections.unmodifiableList(new ArrayList<>(values));
    this.topic = topic;
    this.sensorUptime = sensorUptime;
    this.createdAt = new Date(System.currentTimeMillis());
  }

  @Implementation
  protected List<Glimpse.ValuePair<?>> getPossibilitiesNative() {
    return possibilities;
  }

  @Implementation
  protected String getTopic() {
    return topic;
  }

  @Implementation
  protected double getSensorUptime() {
    return sensorUptime;
  }

  @Implementation
  protected Date getCreatedAt() {
    return createdAt;
  }

  @Implementation
  protected String serialize() {
    StringBuilder b = new StringBuilder("Glimpse{topic=").append(topic).append(",createdAt=")
        .append(ShadowEvent.TIME.format(Instant.ofEpochMilli(createdAt.getTime())))
        .append(",sensorUptime=").append(sensorUptime).append(",possibilities=[");
    for (int i = 0; i < possibilities.size(); i++) {
      b.append(i > 0 ? "," : "").append(possibilities.get(i).getValue()).append('@').append(possibilities.get(i).getConfidence());
    }
    return b.append("]}").toString();
  }

  @Implementation
  @Override
  public String toString() {
    return serialize();
  }
}
