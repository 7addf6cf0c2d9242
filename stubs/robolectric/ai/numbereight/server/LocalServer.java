package ai.numbereight.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the servers the SDK calls: the log upload server (POST /logs/status/<appId>/<deviceId>),
 * the public-address lookup behind NetworkUtils.remoteAddressUrl (GET /address) and the insights
 * server (POST /logs/insights: session registration and batches). Runs on 127.0.0.1, any free port.
 */
public final class LocalServer implements AutoCloseable {
  private final HttpServer server;
  private final Map<String, String> memberships;

  /** Log text per "appId/deviceId". */
  public final Map<String, StringBuilder> logs = new LinkedHashMap<>();
  /** Session metadata per session_id, and the rows uploaded for it. */
  public final Map<String, JSONObject> sessions = new LinkedHashMap<>();
  public final Map<String, List<JSONObject>> rows = new LinkedHashMap<>();

  /** @param memberships the JSON array of audiences each device_id belongs to. */
  public LocalServer(Map<String, String> memberships) throws IOException {
    this.memberships = new HashMap<>(memberships);
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/logs/status/", this::log);
    server.createContext("/logs/insights", this::insights);
    server.createContext("/address", ex -> answer(ex, 200, ex.getRemoteAddress().getAddress().getHostAddress()));
    server.start();
  }

  /** Base URL, e.g. http://127.0.0.1:41234 */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void log(HttpExchange ex) throws IOException {
    String[] parts = ex.getRequestURI().getPath().split("/");  // "", logs, status, appId, deviceId
    if (!"POST".equals(ex.getRequestMethod()) || parts.length != 5) {
      answer(ex, 404, "Not found");
      return;
    }
    String text = body(ex);
    synchronized (this) {
      logs.computeIfAbsent(parts[3] + "/" + parts[4], k -> new StringBuilder()).append(text);
    }
    answer(ex, 200, "OK");
  }

  private void insights(HttpExchange ex) throws IOException {
    if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().equals("/logs/insights")) {
      answer(ex, 404, "Not found");
      return;
    }
    JSONObject payload, session;
    JSONArray data;
    try {
      payload = new JSONObject(body(ex));
      session = payload.getJSONObject("session");
      data = payload.getJSONArray("data");
      session.getString("session_id");
    } catch (JSONException e) {
      answer(ex, 400, e.getMessage());
      return;
    }
    String id = session.optString("session_id");
    synchronized (this) {
      sessions.put(id, session);
      List<JSONObject> stored = rows.computeIfAbsent(id, k -> new ArrayList<>());
      for (int i = 0; i < data.length(); i++) stored.add(data.optJSONObject(i));
    }
    // A registration (no state) needs no answer; a batch gets the device's memberships
    String audiences = memberships.getOrDefault(session.optString("device_id"), "[]");
    answer(ex, 200, payload.has("state") ? "{\"audiences\":" + audiences + "}" : "{}");
  }

  private static String body(HttpExchange ex) throws IOException {
    return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  private static void answer(HttpExchange ex, int status, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
