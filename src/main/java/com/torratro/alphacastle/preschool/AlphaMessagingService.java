/*
 * Shows incoming push messages as Android notifications and passes refreshed push tokens on to
 * PushRegistration. A message that carries a notification payload goes through onMessageReceived:
 * its "destination" data value picks the channel and the screen that MainActivity opens with, and
 * ensureChannels runs before each post so the channel exists when it is used. Messages without a
 * notification payload are dropped.
 */
package com.torratro.alphacastle.preschool;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class AlphaMessagingService extends FirebaseMessagingService {

  /**
   * Both channels are built with high importance. Creating a channel whose id already exists is
   * allowed by Android, so this can run on every message.
   */
  static void ensureChannels(NotificationManager manager) {
    NotificationChannel care = new NotificationChannel(
        "care_updates",
        "Care updates",
        NotificationManager.IMPORTANCE_HIGH
    );
    care.setDescription("New care records from Alpha Castle");
    NotificationChannel review = new NotificationChannel(
        "temperature_reviews",
        "Temperature reviews",
        NotificationManager.IMPORTANCE_HIGH
    );
    review.setDescription("Temperature records requiring staff attention");
    manager.createNotificationChannel(care);
    manager.createNotificationChannel(review);
  }

  @Override
  public void onNewToken(String token) {
    PushRegistration.registerFreshToken(this, token);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    RemoteMessage.Notification notification = message.getNotification();
    if (notification == null) {
      return;
    }
    // The destination defaults to "today". Only the exact value "temperature-review" selects the
    // temperature_reviews channel; "today" or any other value goes to care_updates.
    String destination = message.getData().getOrDefault("destination", "today");
    String channel = "temperature-review".equals(destination) ? "temperature_reviews" : "care_updates";
    NotificationManager manager = getSystemService(NotificationManager.class);
    ensureChannels(manager);
    Intent intent = new Intent(this, MainActivity.class)
        .putExtra("destination", destination)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Using the destination's hash as the request code gives each destination its own
    // PendingIntent. With FLAG_UPDATE_CURRENT, a later notification for the same destination
    // replaces the extras of the earlier one.
    PendingIntent opened = PendingIntent.getActivity(
        this,
        destination.hashCode(),
        intent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );
    Notification.Builder builder = new Notification.Builder(this, channel)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(notification.getTitle() == null ? "Alpha Castle" : notification.getTitle())
        .setContentText(notification.getBody() == null ? "Open the app for an update." : notification.getBody())
        .setAutoCancel(true)
        .setCategory(Notification.CATEGORY_STATUS)
        .setContentIntent(opened);
    // Without a message id the destination stands in, so a second id-less message for the same
    // destination replaces the first notification instead of adding another.
    String id = message.getMessageId() != null ? message.getMessageId() : destination;
    manager.notify(id.hashCode(), builder.build());
  }
}
