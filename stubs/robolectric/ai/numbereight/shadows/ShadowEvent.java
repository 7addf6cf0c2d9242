package ai.numbereight.shadows;

import ai.numbereight.sdk.types.NEType;
import ai.numbereight.sdk.types.event.Event;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the events of the SDK's missing native core `necore-jni`. An event keeps copies of
 * its values (publishers may mutate and republish one instance), ordered by descending confidence
 * (stable), and its creation time as ISO-8601 UTC text with milliseconds, which sorts as text.
 */
@Implements(Event.class)
public class ShadowEvent {
  static final DateTimeFormatter TIME =
      DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

  private String source = "";
  private List<Event.ValuePair> values = Collections.emptyList();
  private double sensorUptime = Double.NEGATIVE_INFINITY;
  private String timestamp = "";

  @Implementation
  protected void create(String source, List<Event.ValuePair> values) {
    this.source = source;
    this.timestamp = TIME.format(Instant.ofEpochMilli(System.currentTimeMillis()));
    List<Event.ValuePair> copies = new ArrayList<>();
    for (Event.ValuePair p : values) copies.add(new Event.ValuePair(p.getValue().clone(), p.getConfidence()));
    copies.sort(Comparator.comparingDouble(Event.ValuePair::getConfidence).reversed());
    this.values = Collections.unmodifiableList(copies);
  }

  @Implementation
  protected void create(String source, List<Event.ValuePair> values, double sensorUptime) {
    create(source, values);
    this.sensorUptime = sensorUptime;
  }

  @Implementation
  protected List<Event.ValuePair> values() {
    return values;
  }

  @Implementation
  protected NEType value(int i) {
    return values.get(i).getValue();
  }

  @Implementation
  protected double confidence(int i) {
    return values.get(i).getConfidence();
  }

  @Implementation
  protected String source() {
    return source;
  }

  @Implementation
  protected String timestamp() {
    return timestamp;
  }

  /** The type name of the most probable value. */
  @Implementation
  protected String getType() {
    return values.isEmpty() ? "" : values.get(0).getValue().getType();
  }

  /** NONE at 0 or below, LOW below 0.5, MED below 0.8, HIGH from there. */
  @Implementation
  protected int getConfidenceLevel(double confidence) {
    return confidence <= 0 ? 0 : confidence < 0.5 ? 1 : confidence < 0.8 ? 2 : 3;
  }

  @Implementation
  protected String serialize() {
    StringBuilder b = new StringBuilder("Event{source=").append(source).append(",timestamp=").append(timestamp)
        .append(",sensorUptime=").append(sensorUptime).append(",values=[");
    for (int i = 0; i < values.size(); i++) {
      b.append(i > 0 ? "," : "").append(values.get(i).getValue().serialize()).append('@').append(values.get(i).getConfidence());
    }
    return b.append("]}").toString();
  }

  @Implementation
  @Override
  public String toString() {
    return serialize();
  }
}
