package com.torratro.alphacastle.preschool;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps one string on the device, under its own name; "" when none is stored. */
final class SessionStore {
  private final SharedPreferences preferences;

  SessionStore(Context context) {
    this(context, "session");
  }

  SessionStore(Context context, String name) {
    preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  String read() {
    return preferences.getString("value", "");
  }

  // commit(): background callers read it back at once.
  void write(String value) {
    preferences.edit().putString("value", value).commit();
  }

  void clear() {
    preferences.edit().clear().commit();
  }
}
