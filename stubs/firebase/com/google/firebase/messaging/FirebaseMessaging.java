// Stand-in for Firebase Cloud Messaging, which needs Google's servers: a random device token that
// lasts until deleteToken().
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseMessaging {
  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
  private String token;

  public static FirebaseMessaging getInstance() { return INSTANCE; }

  public synchronized Task<String> getToken() {
    if (token == null) token = UUID.randomUUID().toString();
    return new Task<>(token);
  }

  public synchronized Task<Void> deleteToken() {
    token = null;
    return new Task<>(null);
  }
}
