// Stand-in for the app's server: answers its calls over HTTPS on this machine's port 443 from
// in-memory data. surefire's argLine points app.example here and trusts this server's key.
package com.torratro.alphacastle.preschool;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

final class StubServer {
  final Map<String, String> passwords = new HashMap<>(Map.of("mira@castle.example", "castle2026",
      "noor@castle.example", "welcome2026", "lee@tower.example", "tower2026"));
  private final Map<String, JSONObject> accounts = new HashMap<>();
  /** Each organization's activities. */
  final Map<Integer, JSONArray> activities = new HashMap<>();
  final Map<String, JSONObject> devices = new HashMap<>();
  private final Map<String, JSONObject> sessions = new HashMap<>();
  private final Map<String, byte[]> media = new HashMap<>();
  private HttpsServer server;

  void start() throws Exception {
    JSONArray seed = new JSONArray("[{id:1,organizationId:1,name:'Mira Tan',email:'mira@castle.example',"
        + "mustChangePassword:false},{id:2,organizationId:1,name:'Noor Aziz',email:'noor@castle.example',"
        + "mustChangePassword:true},{id:3,organizationId:2,name:'Lee Wen',email:'lee@tower.example',mustChangePassword:false}]");
    for (int index = 0; index < seed.length(); index++) {
      accounts.putIfAbsent(seed.getJSONObject(index).getString("email"), seed.getJSONObject(index));
    }
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(new FileInputStream(System.getProperty("javax.net.ssl.trustStore")), password);
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(managers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext("/", this::handle);
    server.start();
  }

  void stop() {
    server.stop(0);
  }

  synchronized JSONObject add(int organizationId, JSONObject activity) throws Exception {
    JSONArray stored = activities.computeIfAbsent(organizationId, key -> new JSONArray());
    stored.put(activity.put("id", stored.length() + 1));
    return activity;
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    JSONObject reply = new JSONObject();
    try {
      String path = exchange.getRequestURI().getPath();
      String call = exchange.getRequestMethod() + " " + path;
      byte[] body = exchange.getRequestBody().readAllBytes();
      JSONObject sent = body.length == 0 || path.equals("/api/media/batch")
          ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
      String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"))
          .replace("alpha_castle_session=", "");
      JSONObject user = sessions.get(cookie);
      int organization = user == null ? 0 : user.getInt("organizationId");
      if (call.equals("POST /api/auth/login")) {
        String email = sent.optString("email");
        if (sent.optString("password").equals(passwords.get(email))) {
          String session = UUID.randomUUID().toString();
          sessions.put(session, accounts.get(email));
          exchange.getResponseHeaders().add("Set-Cookie", "alpha_castle_session=" + session + "; Secure");
          reply.put("user", accounts.get(email));
        } else {
          status = 401;
          reply.put("code", "INVALID_CREDENTIALS");
        }
      } else if (path.equals("/api/auth/session")) {
        reply.put("user", user == null ? JSONObject.NULL : user);
      } else if (path.equals("/api/auth/logout")) {
        sessions.remove(cookie);
        exchange.getResponseHeaders().add("Set-Cookie", "alpha_castle_session=; Max-Age=0");
      } else if (user == null) {
        status = 401;
        reply.put("code", "UNAUTHENTICATED");
      } else if (call.equals("POST /api/account/password")) {
        passwords.put(user.getString("email"), sent.getString("password"));
        user.put("mustChangePassword", false);
      } else if (user.optBoolean("mustChangePassword")) {
        status = 403;
        reply.put("code", "FORBIDDEN");
      } else if (path.equals("/api/students")) {
        reply.put("students", new JSONArray(organization == 1 ? "[{id:1,name:Aisha},{id:2,name:Ben},{id:3,name:Chen}]" : "[]"));
      } else if (call.equals("GET /api/activities")) {
        reply.put("activities", activities.getOrDefault(organization, new JSONArray()));
      } else if (call.equals("POST /api/activities")) {
        status = 201;
        reply.put("activity", add(organization, sent));
      } else if (call.equals("POST /api/media/batch")) {
        // Parts by name; ISO-8859-1 keeps the photo's bytes.
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher part = Pattern.compile("name=\"(\\w+)\".*?\r\n\r\n(.*?)\r\n--" + type.split("boundary=")[1],
            Pattern.DOTALL).matcher(new String(body, StandardCharsets.ISO_8859_1));
        Map<String, String> parts = new HashMap<>();
        while (part.find()) parts.put(part.group(1), part.group(2));
        String photo = "/api/media/" + UUID.randomUUID();
        media.put(photo, parts.get("photo").getBytes(StandardCharsets.ISO_8859_1));
        status = 201;
        reply.put("activity", add(organization, new JSONObject().put("type", "PHOTO")
            .put("studentIds", new JSONArray(parts.get("studentIds")))
            .put("occurredAt", Instant.now().toString()).put("photo", photo)));
      } else if (media.containsKey(path)) {
        send(exchange, 200, "image/jpeg", media.get(path));
        return;
      } else if (call.equals("POST /api/account/push-devices")) {
        devices.put(sent.getString("deviceToken"), sent.put("userId", user.get("id")));
      } else if (call.equals("DELETE /api/account/push-devices")) {
        devices.remove(sent.getString("deviceToken"));
      } else {
        status = 404;
        reply.put("code", "NOT_FOUND");
      }
    } catch (Exception malformed) {
      status = 400;
      reply = new JSONObject(Map.of("code", "BAD_REQUEST"));
    }
    send(exchange, status, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
    exchange.getResponseHeaders().add("Content-Type", type);
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
