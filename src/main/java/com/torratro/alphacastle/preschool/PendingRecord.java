/*
 * Keeps at most one pending request, meaning a path, method and JSON body, in its own
 * "pending_record" store. Each save overwrites the last one. read hands it back only when both
 * userId and organizationId match the given user; on a mismatch, a missing record or unparsable
 * data it returns null.
 */
package com.torratro.alphacastle.preschool;

import android.content.Context;

import org.json.JSONObject;

final class PendingRecord {
  private final SessionStore storage;

  PendingRecord(Context context) {
    storage = new SessionStore(context, "pending_record");
  }

  void save(int userId, int organizationId, String path, String method, JSONObject body)
      throws Exception {
    storage.write(ApiClient.json(
        "userId", userId,
        "organizationId", organizationId,
        "path", path,
        "method", method,
        "body", body).toString());
  }

  JSONObject read(JSONObject user) {
    try {
      JSONObject pending = new JSONObject(storage.read());
      if (pending.getInt("userId") == user.getInt("id")
          && pending.getInt("organizationId") == user.getInt("organizationId")) return pending;
    } catch (Exception ignored) {}
    return null;
  }

  void clear() {
    storage.clear();
  }
}
