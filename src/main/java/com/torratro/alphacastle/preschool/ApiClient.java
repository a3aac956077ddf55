/*
 * Sends HTTP requests to the single fixed origin and keeps the session cookie in memory and in
 * SessionStore. The entry points are get, request, image and upload, and they all pass through
 * exchange. exchange checks the URL with trustedUri, sends the cookie, picks up or clears
 * alpha_castle_session from Set-Cookie headers and reads a response capped in size. Any status
 * outside 200–299 becomes a Failure that carries the server's JSON "code" where one can be parsed.
 */
package com.torratro.alphacastle.preschool;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ApiClient {
  static final String ORIGIN = "https://app.example";
  private final SessionStore store;
  /**
   * Holds the full "alpha_castle_session=value" pair sent as the Cookie header. exchange replaces
   * it when the server sets a new session and empties it through clearSession.
   */
  private String cookie;

  ApiClient(Context context) {
    this.store = new SessionStore(context);
    this.cookie = store.read();
  }

  void clearSession() {
    cookie = "";
    store.clear();
  }

  JSONObject get(String path) throws Exception {
    return request(path, "GET", null);
  }

  JSONObject request(String path, String method, JSONObject body) throws Exception {
    byte[] payload = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
    return new JSONObject(new String(
        exchange(path, method, payload, payload == null ? null : "application/json", 12 * 1024 * 1024),
        StandardCharsets.UTF_8));
  }

  static URI trustedUri(String path) {
    URI origin = URI.create(ORIGIN);
    URI uri = origin.resolve(path);
    if (!origin.getScheme().equals(uri.getScheme())
        || !origin.getHost().equals(uri.getHost())
        || origin.getPort() != uri.getPort()
        || uri.getUserInfo() != null
        || !uri.getPath().startsWith("/api/")) {
      throw new IllegalArgumentException("UNTRUSTED_URL");
    }
    return uri;
  }

  byte[] image(String path) throws Exception {
    return exchange(path, "GET", null, null, 8 * 1024 * 1024);
  }

  private byte[] exchange(String path, String method, byte[] body, String type, int maxBytes)
      throws Exception {
    URI trusted = trustedUri(path);
    HttpURLConnection connection =
        (HttpURLConnection) trusted.toURL().openConnection();
    // A redirect could lead outside the origin that trustedUri checked, so 3xx responses are not
    // followed. They fall through to the non-2xx branch and become a Failure.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(30_000);
    connection.setUseCaches(false);
    connection.setRequestMethod(method);
    connection.setRequestProperty("Origin", ORIGIN);
    connection.setRequestProperty("X-Alpha-Castle-Client", "android-native");
    connection.setRequestProperty("X-Alpha-Castle-Activity-Schema", "2");
    connection.setRequestProperty("Accept", "application/json, image/*");
    if (!cookie.isEmpty()) {
      connection.setRequestProperty("Cookie", cookie);
    }
    try {
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", type);
        // No fixed-length streaming: the JDK's HttpURLConnection then drops a 401's body.
        try (OutputStream output = connection.getOutputStream()) {
          output.write(body);
        }
      }
      int status = connection.getResponseCode();
      // Only the alpha_castle_session cookie is used. An empty value or Max-Age 0 counts as a
      // logout and clears both memory and the store. Any other value is kept as name=value, with
      // attributes dropped.
      for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
        if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
        for (String value : header.getValue()) {
          for (HttpCookie parsed : HttpCookie.parse(value)) {
            if (!"alpha_castle_session".equals(parsed.getName())) continue;
            if (parsed.getValue().isEmpty() || parsed.getMaxAge() == 0) {
              clearSession();
            } else {
              cookie = parsed.getName() + "=" + parsed.getValue();
              store.write(cookie);
            }
          }
        }
      }
      // For status 400 and up the body comes from the error stream, which can be null. The loop
      // guard then yields an empty response.
      try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192];
        int read;
        while (input != null && (read = input.read(buffer)) != -1) {
          // The cap is checked before each write. With maxBytes of 8 MiB for images, 12 MiB for
          // JSON and 1 MiB for the upload reply, one byte over throws RESPONSE_TOO_LARGE.
          if (output.size() + read > maxBytes) throw new Failure("RESPONSE_TOO_LARGE", status);
          output.write(buffer, 0, read);
        }
        byte[] response = output.toByteArray();
        if (status < 200 || status >= 300) {
          String code = "REQUEST_FAILED";
          try {
            code = new JSONObject(new String(response, StandardCharsets.UTF_8))
                .optString("code", "REQUEST_FAILED");
          } catch (Exception ignored) {}
          // A 401 from the login path means the credentials were rejected, so the existing session
          // is kept; a 401 from any other path ends it.
          if (status == 401 && !path.equals("/api/auth/login")) clearSession();
          // The nested session lookup runs through exchange again. Because its path starts with
          // /api/auth/, a 403 there cannot recurse. If the lookup itself fails, its Failure is
          // thrown in place of this one.
          if (status == 403 && !path.startsWith("/api/auth/")) {
            JSONObject session = get("/api/auth/session");
            JSONObject user = session.optJSONObject("user");
            if (user != null && user.optBoolean("mustChangePassword")) {
              throw new Failure("PASSWORD_CHANGE_REQUIRED", status);
            }
          }
          throw new Failure(code, status);
        }
        return response;
      }
    } finally {
      connection.disconnect();
    }
  }

  JSONObject upload(JSONArray studentIds, byte[] image) throws Exception {
    // Images over 5 MiB are refused locally with status 413 and never sent.
    if (image.length > 5 * 1024 * 1024) throw new Failure("PHOTO_TOO_LARGE", 413);
    // The random UUID keeps the boundary string from plausibly appearing in the JPEG bytes.
    // studentIds is written as its JSON text, for example [3,7].
    String boundary = "AlphaCastle-" + UUID.randomUUID();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write(("--" + boundary + "\r\n"
        + "Content-Disposition: form-data; name=\"studentIds\"\r\n\r\n"
        + studentIds + "\r\n--" + boundary + "\r\n"
        + "Content-Disposition: form-data; name=\"photo\"; filename=\"activity.jpg\"\r\n"
        + "Content-Type: image/jpeg\r\n\r\n")
        .getBytes(StandardCharsets.UTF_8));
    body.write(image);
    body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    return new JSONObject(new String(
        exchange("/api/media/batch", "POST", body.toByteArray(),
            "multipart/form-data; boundary=" + boundary, 1024 * 1024),
        StandardCharsets.UTF_8));
  }

  /**
   * Arguments are key/value pairs: json("a", 1, "b", "x") gives {"a":1,"b":"x"}. An odd count or a
   * non-String key throws, and the error surfaces as IllegalArgumentException.
   */
  static JSONObject json(Object... values) {
    JSONObject object = new JSONObject();
    try {
      for (int index = 0; index < values.length; index += 2) {
        object.put((String) values[index], values[index + 1]);
      }
      return object;
    } catch (Exception exception) {
      throw new IllegalArgumentException(exception);
    }
  }

  /**
   * code is the server's or client's error code, and status is the HTTP status, or 413 for the
   * local photo-size check.
   */
  static final class Failure extends Exception {
    final String code;
    final int status;
    Failure(String code, int status) {
      super(code);
      this.code = code;
      this.status = status;
    }
  }
}
