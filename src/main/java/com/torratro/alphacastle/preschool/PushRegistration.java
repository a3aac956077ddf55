/*
 * Registers this device's push token with the server and removes it again, and records the last
 * registered token locally. sync and registerFreshToken post on a shared background thread and
 * store the token only after the POST succeeds, so a failed attempt leaves nothing stored.
 * unregister sends a DELETE on the caller's thread, then always clears the stored token and
 * deletes the push token.
 */
package com.torratro.alphacastle.preschool;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class PushRegistration {
  /**
   * A single thread runs registrations one at a time, in submission order, off the caller's
   * thread.
   */
  private static final ExecutorService IO = Executors.newSingleThreadExecutor();

  private static SessionStore tokens(Context context) {
    return new SessionStore(context, "push_token");
  }

  /**
   * Only the application context is captured, so the callbacks do not hold on to the activity.
   * When Firebase is not initialized, getInstance throws IllegalStateException and nothing
   * happens.
   */
  static void sync(Context activity, String locale) {
    Context application = activity.getApplicationContext();
    FirebaseMessaging messaging;
    try {
      messaging = FirebaseMessaging.getInstance();
    } catch (IllegalStateException notConfigured) {
      return;
    }
    messaging.getToken()
        .addOnSuccessListener(
            token -> {
              if (token == null || token.isEmpty()) return;
              IO.execute(
                  () -> {
                    try {
                      new ApiClient(application)
                          .request(
                              "/api/account/push-devices",
                              "POST",
                              ApiClient.json(
                                  "deviceToken", token, "locale", locale, "provider", "FCM"));
                      tokens(application).write(token);
                    } catch (Exception requestFailed) {
                    }
                  });
            });
  }

  /**
   * Unlike sync, this always sends locale "en".
   */
  static void registerFreshToken(Context service, String token) {
    if (token == null || token.isEmpty()) return;
    Context application = service.getApplicationContext();
    IO.execute(
        () -> {
          try {
            new ApiClient(application)
                .request(
                    "/api/account/push-devices",
                    "POST",
                    ApiClient.json("deviceToken", token, "locale", "en", "provider", "FCM"));
            tokens(application).write(token);
          } catch (Exception requestFailed) {
          }
        });
  }

  static boolean isRegistered(Context context) {
    return !tokens(context).read().isEmpty();
  }

  /**
   * The token is read before anything is cleared, so the DELETE names the token the server knows.
   * This method blocks on the network.
   */
  static void unregister(Context context, ApiClient client) {
    String token = tokens(context).read();
    if (token.isEmpty()) return;
    try {
      client.request(
          "/api/account/push-devices",
          "DELETE",
          ApiClient.json("deviceToken", token, "provider", "FCM"));
    } catch (Exception requestFailed) {
      // Best effort; the local token is cleared below either way.
    } finally {
      // Runs whether or not the DELETE succeeded. The deleteToken call is skipped quietly when
      // Firebase is not initialized.
      tokens(context).clear();
      try {
        FirebaseMessaging.getInstance().deleteToken();
      } catch (IllegalStateException notConfigured) {
      }
    }
  }
}
