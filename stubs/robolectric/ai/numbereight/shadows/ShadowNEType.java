/*
 * Keeps each NE value's fields in a name-ordered map whose defaults are declared by the per-type
 * shadow, and reads and writes them through synchronized get and set. Serialize writes the type's
 * simple name and then name=value pairs, with values URL-encoded; for example, an NEInteger set to
 * 5 gives NEInteger{value=5}. Nested NE values are serialized in turn and then encoded, so their
 * commas, braces and equals signs do not split the outer text when parse splits on commas. Parse
 * builds a blank value from the shortest public constructor and reads each pair as the type of
 * that field's default. It rejects any name with no default. Clone deep-copies nested NE values,
 * and equality and hashing both go by the serialized text.
 */
package ai.numbereight.shadows;

import static java.nio.charset.StandardCharsets.UTF_8;

import ai.numbereight.sdk.types.NEActivity;
import ai.numbereight.sdk.types.NEBoolean;
import ai.numbereight.sdk.types.NEConnection;
import ai.numbereight.sdk.types.NEDevicePosition;
import ai.numbereight.sdk.types.NEDouble;
import ai.numbereight.sdk.types.NEIndoorOutdoor;
import ai.numbereight.sdk.types.NEInteger;
import ai.numbereight.sdk.types.NELocation;
import ai.numbereight.sdk.types.NELocationCoordinate2D;
import ai.numbereight.sdk.types.NELockStatus;
import ai.numbereight.sdk.types.NEMovement;
import ai.numbereight.sdk.types.NEPlace;
import ai.numbereight.sdk.types.NEReachability;
import ai.numbereight.sdk.types.NESignal;
import ai.numbereight.sdk.types.NESituation;
import ai.numbereight.sdk.types.NETime;
import ai.numbereight.sdk.types.NEType;
import ai.numbereight.sdk.types.NEVector3D;
import ai.numbereight.sdk.types.NEWeather;
import java.lang.reflect.Constructor;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * Stands in for the NE value types of the SDK's missing native core `necore-jni`. Each value keeps
 * its fields by name (defaults set by the per-type shadows below) and serializes as one line
 * `NEType{field=value,...}`, values URL-encoded; equality is by that text.
 */
@Implements(NEType.class)
public class ShadowNEType {
  @RealObject protected NEType self;
  private final Map<String, Object> fields = new LinkedHashMap<>();

  /** Declares fields with their defaults, as name/value pairs. */
  protected final void def(Object... pairs) {
    for (int i = 0; i < pairs.length; i += 2) fields.put((String) pairs[i], pairs[i + 1]);
  }

  @SuppressWarnings("unchecked")
  protected final synchronized <T> T get(String name) {
    return (T) fields.get(name);
  }

  protected final synchronized void set(String name, Object value) {
    fields.put(name, value);
  }

  @Implementation
  protected NEType clone() {
    NEType copy = blank(self.getClass());
    ShadowNEType target = Shadow.extract(copy);
    synchronized (this) {
      for (Map.Entry<String, Object> e : fields.entrySet()) {
        Object v = e.getValue();
        target.set(e.getKey(), v instanceof NEType ? ((NEType) v).clone() : v);
      }
    }
    return copy;
  }

  @Implementation
  protected synchronized String serialize() {
    StringBuilder b = new StringBuilder(getType()).append('{');
    for (Map.Entry<String, Object> e : fields.entrySet()) {
      Object v = e.getValue();
      String text = v instanceof NEType ? ((NEType) v).serialize()
          : v instanceof Enum ? ((Enum<?>) v).name() : String.valueOf(v);
      if (b.charAt(b.length() - 1) != '{') b.append(',');
      b.append(e.getKey()).append('=').append(URLEncoder.encode(text, UTF_8));
    }
    return b.append('}').toString();
  }

  @Implementation
  protected String getType() {
    return self.getClass().getSimpleName();
  }

  @Implementation
  @Override
  public String toString() {
    return serialize();
  }

  @Implementation
  @Override
  public boolean equals(Object other) {
    return other != null && other.getClass() == self.getClass()
        && ((NEType) other).serialize().equals(serialize());
  }

  @Implementation
  @Override
  public int hashCode() {
    return serialize().hashCode();
  }

  /** A fresh value of the type, from its shortest public constructor given zero-like arguments. */
  static <T> T blank(Class<T> type) {
    Constructor<?> best = null;
    for (Constructor<?> c : type.getConstructors()) {
      if (best == null || c.getParameterCount() < best.getParameterCount()) best = c;
    }
    Class<?>[] p = best.getParameterTypes();
    Object[] args = new Object[p.length];
    for (int i = 0; i < p.length; i++) {
      args[i] = p[i] == double.class ? (Object) 0.0 : p[i] == int.class ? (Object) 0
          : p[i] == boolean.class ? (Object) false : p[i].isEnum() ? p[i].getEnumConstants()[0] : "";
    }
    try {
      return type.cast(best.newInstance(args));
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Reads what serialize wrote; each field is parsed as the type of its default. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  static <T extends NEType> T parse(Class<T> type, String text) {
    T value = blank(type);
    ShadowNEType shadow = Shadow.extract(value);
    String name = type.getSimpleName();
    if (!text.startsWith(name + "{") || !text.endsWith("}")) {
      throw new IllegalArgumentException("Not a serialized " + name + ": " + text);
    }
    String body = text.substring(name.length() + 1, text.length() - 1);
    for (String pair : body.isEmpty() ? new String[0] : body.split(",")) {
      int eq = pair.indexOf('=');
      Object old = eq < 0 ? null : shadow.get(pair.substring(0, eq));
      if (old == null) throw new IllegalArgumentException("Unknown field of " + name + ": " + pair);
      String raw = URLDecoder.decode(pair.substring(eq + 1), UTF_8);
      Object v = old instanceof NEType ? parse(((NEType) old).getClass(), raw)
          : old instanceof Enum ? Enum.valueOf(((Enum) old).getDeclaringClass(), raw)
          : old instanceof Double ? Double.valueOf(raw)
          : old instanceof Integer ? Integer.valueOf(raw)
          : old instanceof Boolean ? Boolean.valueOf(raw) : raw;
      shadow.set(pair.substring(0, eq), v);
    }
    return value;
  }

  @Implements(NEActivity.class)
  public static class ShadowNEActivity extends ShadowNEType {
    { def("state", NEActivity.State.Unknown, "modeOfTransport", NEActivity.Mode.Unknown); }

    @Implementation protected NEActivity.State getState() { return get("state"); }
    @Implementation protected void setState(NEActivity.State v) { set("state", v); }
    @Implementation protected NEActivity.Mode getModeOfTransport() { return get("modeOfTransport"); }
    @Implementation protected void setModeOfTransport(NEActivity.Mode v) { set("modeOfTransport", v); }
    @Implementation protected static NEActivity unserialize(String s) { return parse(NEActivity.class, s); }
  }

  @Implements(NEBoolean.class)
  public static class ShadowNEBoolean extends ShadowNEType {
    { def("value", false); }

    @Implementation protected boolean getValue() { return get("value"); }
    @Implementation protected void setValue(boolean v) { set("value", v); }
    @Implementation protected static NEBoolean unserialize(String s) { return parse(NEBoolean.class, s); }
  }

  /** The state is kept as its ordinal, as NEConnection maps it. */
  @Implements(NEConnection.class)
  public static class ShadowNEConnection extends ShadowNEType {
    { def("state", 0); }

    @Implementation protected int getStateNative() { return get("state"); }
    @Implementation protected void setStateNative(int v) { set("state", v); }
    @Implementation protected static NEConnection unserialize(String s) { return parse(NEConnection.class, s); }
  }

  @Implements(NEDevicePosition.class)
  public static class ShadowNEDevicePosition extends ShadowNEType {
    { def("state", NEDevicePosition.State.Unknown, "orientation", NEDevicePosition.Orientation.Unknown); }

    @Implementation protected NEDevicePosition.State getState() { return get("state"); }
    @Implementation protected void setState(NEDevicePosition.State v) { set("state", v); }
    @Implementation protected NEDevicePosition.Orientation getOrientation() { return get("orientation"); }
    @Implementation protected void setOrientation(NEDevicePosition.Orientation v) { set("orientation", v); }
    @Implementation protected static NEDevicePosition unserialize(String s) { return parse(NEDevicePosition.class, s); }
  }

  @Implements(NEDouble.class)
  public static class ShadowNEDouble extends ShadowNEType {
    { def("value", 0.0); }

    @Implementation protected double getValue() { return get("value"); }
    @Implementation protected void setValue(double v) { set("value", v); }
    @Implementation protected static NEDouble unserialize(String s) { return parse(NEDouble.class, s); }
  }

  @Implements(NEIndoorOutdoor.class)
  public static class ShadowNEIndoorOutdoor extends ShadowNEType {
    { def("state", NEIndoorOutdoor.State.Unknown); }

    @Implementation protected NEIndoorOutdoor.State getState() { return get("state"); }
    @Implementation protected void setState(NEIndoorOutdoor.State v) { set("state", v); }
    @Implementation protected static NEIndoorOutdoor unserialize(String s) { return parse(NEIndoorOutdoor.class, s); }
  }

  @Implements(NEInteger.class)
  public static class ShadowNEInteger extends ShadowNEType {
    { def("value", 0); }

    @Implementation protected int getValue() { return get("value"); }
    @Implementation protected void setValue(int v) { set("value", v); }
    @Implementation protected static NEInteger unserialize(String s) { return parse(NEInteger.class, s); }
  }

  @Implements(NELocation.class)
  public static class ShadowNELocation extends ShadowNEType {
    { def("coordinate", new NELocationCoordinate2D(0.0, 0.0), "horizontalAccuracy", 0.0,
        "verticalAccuracy", 0.0, "altitude", 0.0, "speed", 0.0, "course", 0.0, "floor", 0); }

    @Implementation protected NELocationCoordinate2D getCoordinate() { return get("coordinate"); }
    @Implementation protected void setCoordinate(NELocationCoordinate2D v) { set("coordinate", v); }
    @Implementation protected double getHorizontalAccuracy() { return get("horizontalAccuracy"); }
    @Implementation protected void setHorizontalAccuracy(double v) { set("horizontalAccuracy", v); }
    @Implementation protected double getVerticalAccuracy() { return get("verticalAccuracy"); }
    @Implementation protected void setVerticalAccuracy(double v) { set("verticalAccuracy", v); }
    @Implementation protected double getAltitude() { return get("altitude"); }
    @Implementation protected void setAltitude(double v) { set("altitude", v); }
    @Implementation protected double getSpeed() { return get("speed"); }
    @Implementation protected void setSpeed(double v) { set("speed", v); }
    @Implementation protected double getCourse() { return get("course"); }
    @Implementation protected void setCourse(double v) { set("course", v); }
    @Implementation protected int getFloor() { return get("floor"); }
    @Implementation protected void setFloor(int v) { set("floor", v); }
    @Implementation protected static NELocation unserialize(String s) { return parse(NELocation.class, s); }
  }

  @Implements(NELocationCoordinate2D.class)
  public static class ShadowNELocationCoordinate2D extends ShadowNEType {
    { def("latitude", 0.0, "longitude", 0.0); }

    @Implementation protected double getLatitude() { return get("latitude"); }
    @Implementation protected void setLatitude(double v) { set("latitude", v); }
    @Implementation protected double getLongitude() { return get("longitude"); }
    @Implementation protected void setLongitude(double v) { set("longitude", v); }
    @Implementation protected static NELocationCoordinate2D unserialize(String s) { return parse(NELocationCoordinate2D.class, s); }
  }

  @Implements(NELockStatus.class)
  public static class ShadowNELockStatus extends ShadowNEType {
    { def("state", NELockStatus.State.Unknown); }

    @Implementation protected NELockStatus.State getState() { return get("state"); }
    @Implementation protected void setState(NELockStatus.State v) { set("state", v); }
    @Implementation protected static NELockStatus unserialize(String s) { return parse(NELockStatus.class, s); }
  }

  @Implements(NEMovement.class)
  public static class ShadowNEMovement extends ShadowNEType {
    { def("state", NEMovement.State.Unknown); }

    @Implementation protected NEMovement.State getState() { return get("state"); }
    @Implementation protected void setState(NEMovement.State v) { set("state", v); }
    @Implementation protected static NEMovement unserialize(String s) { return parse(NEMovement.class, s); }
  }

  @Implements(NEPlace.class)
  public static class ShadowNEPlace extends ShadowNEType {
    { def("major", NEPlace.Major.Unknown, "minor", NEPlace.Minor.Unknown, "context", new NEPlace.Context()); }

    @Implementation protected NEPlace.Major getMajor() { return get("major"); }
    @Implementation protected void setMajor(NEPlace.Major v) { set("major", v); }
    @Implementation protected NEPlace.Minor getMinor() { return get("minor"); }
    @Implementation protected void setMinor(NEPlace.Minor v) { set("minor", v); }
    @Implementation protected NEPlace.Context getContext() { return get("context"); }
    @Implementation protected static NEPlace unserialize(String s) { return parse(NEPlace.class, s); }
  }

  /** What is known per index, by the index's name. */
  @Implements(NEPlace.Context.class)
  public static class ShadowNEPlaceContext extends ShadowNEType {
    { for (NEPlace.Context.Index i : NEPlace.Context.Index.values()) def(i.name(), NEPlace.Context.Knowledge.Unknown); }

    @Implementation protected NEPlace.Context.Knowledge getKnowledgeAt(NEPlace.Context.Index i) { return get(i.name()); }
    @Implementation protected void setKnowledgeAt(NEPlace.Context.Index i, NEPlace.Context.Knowledge v) { set(i.name(), v); }
  }

  /** Internet, metered and slow default to false; the connection states to Unknown. */
  @Implements(NEReachability.class)
  public static class ShadowNEReachability extends ShadowNEType {
    { def("internet", false, "metered", false, "slow", false, "cellDataState", NEReachability.CellDataState.Unknown,
        "cellState", NEReachability.CellState.Unknown, "wifiState", NEReachability.WifiState.Unknown); }

    @Implementation protected boolean hasInternet() { return get("internet"); }
    @Implementation protected void setInternet(boolean v) { set("internet", v); }
    @Implementation protected boolean isMetered() { return get("metered"); }
    @Implementation protected void setMetered(boolean v) { set("metered", v); }
    @Implementation protected boolean isSlow() { return get("slow"); }
    @Implementation protected void setSlow(boolean v) { set("slow", v); }
    @Implementation protected NEReachability.CellDataState getCellDataState() { return get("cellDataState"); }
    @Implementation protected void setCellDataState(NEReachability.CellDataState v) { set("cellDataState", v); }
    @Implementation protected NEReachability.CellState getCellState() { return get("cellState"); }
    @Implementation protected void setCellState(NEReachability.CellState v) { set("cellState", v); }
    @Implementation protected NEReachability.WifiState getWifiState() { return get("wifiState"); }
    @Implementation protected void setWifiState(NEReachability.WifiState v) { set("wifiState", v); }
    @Implementation protected static NEReachability unserialize(String s) { return parse(NEReachability.class, s); }
  }

  /** Strength starts below any dBm reading; the addresses and station id start empty. */
  @Implements(NESignal.class)
  public static class ShadowNESignal extends ShadowNEType {
    { def("strength", Integer.MIN_VALUE, "baseStationID", "", "localAddress", "", "remoteAddress", "",
        "gatewayAddress", ""); }

    @Implementation protected int getStrength() { return get("strength"); }
    @Implementation protected void setStrength(int v) { set("strength", v); }
    @Implementation protected String getBaseStationID() { return get("baseStationID"); }
    @Implementation protected void setBaseStationID(String v) { set("baseStationID", v); }
    @Implementation protected String getLocalAddress() { return get("localAddress"); }
    @Implementation protected void setLocalAddress(String v) { set("localAddress", v); }
    @Implementation protected String getRemoteAddress() { return get("remoteAddress"); }
    @Implementation protected void setRemoteAddress(String v) { set("remoteAddress", v); }
    @Implementation protected String getGatewayAddress() { return get("gatewayAddress"); }
    @Implementation protected void setGatewayAddress(String v) { set("gatewayAddress", v); }
    @Implementation protected static NESignal unserialize(String s) { return parse(NESignal.class, s); }
  }

  @Implements(NESituation.class)
  public static class ShadowNESituation extends ShadowNEType {
    { def("major", NESituation.Major.Unknown, "minor", NESituation.Minor.Unknown); }

    @Implementation protected NESituation.Major getMajor() { return get("major"); }
    @Implementation protected void setMajor(NESituation.Major v) { set("major", v); }
    @Implementation protected NESituation.Minor getMinor() { return get("minor"); }
    @Implementation protected void setMinor(NESituation.Minor v) { set("minor", v); }
    @Implementation protected static NESituation unserialize(String s) { return parse(NESituation.class, s); }
  }

  @Implements(NETime.class)
  public static class ShadowNETime extends ShadowNEType {
    { def("time", NETime.Time.Unknown, "dayType", NETime.Type.Unknown); }

    @Implementation protected NETime.Time getTime() { return get("time"); }
    @Implementation protected void setTime(NETime.Time v) { set("time", v); }
    @Implementation protected NETime.Type getDayType() { return get("dayType"); }
    @Implementation protected void setDayType(NETime.Type v) { set("dayType", v); }
    @Implementation protected static NETime unserialize(String s) { return parse(NETime.class, s); }
  }

  @Implements(NEVector3D.class)
  public static class ShadowNEVector3D extends ShadowNEType {
    { def("x", 0.0, "y", 0.0, "z", 0.0); }

    @Implementation protected double getX() { return get("x"); }
    @Implementation protected void setX(double v) { set("x", v); }
    @Implementation protected double getY() { return get("y"); }
    @Implementation protected void setY(double v) { set("y", v); }
    @Implementation protected double getZ() { return get("z"); }
    @Implementation protected void setZ(double v) { set("z", v); }
    @Implementation protected static NEVector3D unserialize(String s) { return parse(NEVector3D.class, s); }
  }

  @Implements(NEWeather.class)
  public static class ShadowNEWeather extends ShadowNEType {
    { def("temperature", NEWeather.Temperature.Unknown, "conditions", NEWeather.Conditions.Unknown); }

    @Implementation protected NEWeather.Temperature getTemperature() { return get("temperature"); }
    @Implementation protected void setTemperature(NEWeather.Temperature v) { set("temperature", v); }
    @Implementation protected NEWeather.Conditions getConditions() { return get("conditions"); }
    @Implementation protected void setConditions(NEWeather.Conditions v) { set("conditions", v); }
    @Implementation protected static NEWeather unserialize(String s) { return parse(NEWeather.class, s); }
  }
}
