/*
 * Drives MainActivity under Robolectric against a StubServer started before and stopped after each
 * test. Tests act only through what the screen shows: texts() flattens the view tree into lines,
 * find() picks a view by text or hint, and await() pumps the main looper, since the app's requests
 * finish on its executor thread and post their results there. Stopping the server cuts the
 * connection, and a second StubServer, holding no sessions, plays a server that has forgotten
 * them.
 */
package com.torratro.alphacastle.preschool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
  /**
   * JUnit makes a new test object per test, so each test gets fresh accounts, activities and
   * sessions.
   */
  private final StubServer server = new StubServer();

  @Before
  public void startServer() throws Exception {
    server.start();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  static MainActivity launch(Intent intent) {
    // setup() takes the activity through create, start and resume, so open() has run.
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  static MainActivity launch() {
    return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  /** Runs the UI thread until the condition holds. */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Up to 1000 rounds of running queued UI tasks and sleeping 10 ms, at least ten seconds,
    // before the final assert fails the test.
    for (int tries = 0; tries < 1000 && !condition.getAsBoolean(); tries++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue(condition.getAsBoolean());
  }

  static void awaitText(Activity activity, String text) throws InterruptedException {
    await(() -> texts(activity).contains(text));
  }

  private static List<View> views(View view) {
    List<View> found = new ArrayList<>(List.of(view));
    // Depth-first, each group before its children, the root included.
    for (int child = 0; view instanceof ViewGroup && child < ((ViewGroup) view).getChildCount(); child++) {
      found.addAll(views(((ViewGroup) view).getChildAt(child)));
    }
    return found;
  }

  /** Each text, [hint] and [image] on the screen. */
  static String texts(Activity activity) {
    StringBuilder texts = new StringBuilder();
    for (View view : views(activity.getWindow().getDecorView())) {
      if (view instanceof TextView) {
        TextView text = (TextView) view;
        // Buttons, check boxes and edit fields are TextViews too, so their labels and hints
        // appear.
        texts.append(text.getText()).append(text.getHint() == null ? "" : "[" + text.getHint() + "]");
      } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
        texts.append("[image]");
      }
      texts.append('\n');
    }
    // Collapses runs of newlines, so views without text leave no blank lines.
    return texts.toString().replaceAll("\n+", "\n");
  }

  private static TextView find(Activity activity, String text) {
    // First view whose text or hint equals the argument; get() throws when none matches.
    return (TextView) views(activity.getWindow().getDecorView()).stream().filter(view -> view instanceof TextView
        && (text.equals(((TextView) view).getText().toString()) || text.equals(((TextView) view).getHint())))
        .findFirst().get();
  }

  private static MainActivity signIn(MainActivity activity, String email, String password, String shown) throws Exception {
    find(activity, "Email").setText(email);
    find(activity, "Password").setText(password);
    click(activity, "Sign in");
    awaitText(activity, shown);
    return activity;
  }

  private static void click(Activity activity, String... texts) {
    for (String text : texts) find(activity, text).performClick();
  }

  /** Stores Ben's record at a UTC time of a day counted from today's school date. */
  private void record(int day, String time, String fields) throws Exception {
    // Writes a record for Ben (student 2) straight into organization 1; the time is UTC, the date
    // today's school date plus day.
    server.add(1, new JSONObject("{studentIds:[2],occurredAt:'" + LocalDate.now(CareRules.SCHOOL_ZONE)
        .plusDays(day) + "T" + time + ":00Z'," + fields + "}"));
  }

  @Test
  public void signsInKeepsTheSessionAndEndsIt() throws Exception {
    // An empty password is refused, leaving the sign-in screen and its brand image.
    MainActivity activity = signIn(launch(), "mira@castle.example", "", "INVALID_CREDENTIALS");
    assertTrue(texts(activity).contains("[image]"));
    signIn(activity, "mira@castle.example", "castle2026", "Aisha");
    SessionStore cookie = new SessionStore(activity);
    // A second activity finds the stored cookie and goes straight to Today.
    MainActivity restarted = launch();
    awaitText(restarted, "Aisha");
    click(restarted, "Sign out");
    awaitText(restarted, "Sign in");
    MainActivity today = signIn(launch(), "mira@castle.example", "castle2026", "Aisha");
    // The new server accepts the same logins but holds none of the earlier sessions.
    server.stop();
    StubServer forgetful = new StubServer();
    forgetful.start();
    // A failed sign-in keeps the session; any other 401 ends it.
    assertThrows(ApiClient.Failure.class, () -> new ApiClient(activity).request("/api/auth/login", "POST", null));
    assertNotEquals("", cookie.read());
    // Saving with the now unknown cookie gets 401 UNAUTHENTICATED, which empties the stored
    // cookie.
    click(today, "Aisha", "Save");
    awaitText(today, "UNAUTHENTICATED");
    assertEquals("", cookie.read());
    signIn(today, "mira@castle.example", "castle2026", "Aisha");
    // Back on the original server, the session made on the other one is unknown, so a new launch
    // returns to sign-in.
    forgetful.stop();
    server.start();
    awaitText(launch(), "Sign in");
    assertEquals("", cookie.read());
  }

  @Test
  public void changesAForcedPassword() throws Exception {
    MainActivity activity = signIn(launch(), "noor@castle.example", "welcome2026", "PASSWORD_CHANGE_REQUIRED");
    find(activity, "New password").setText("short1");
    // short1 fails the local check, so the hint appears at once with no wait.
    click(activity, "Change password");
    assertTrue(texts(activity).contains("one letter and one digit"));
    find(activity, "New password").setText("castle2027");
    click(activity, "Change password");
    awaitText(activity, "Aisha");
    assertEquals("castle2027", server.passwords.get("noor@castle.example"));
  }

  @Test
  public void recordsTodaysCareAndKeepsAnUnsentRecordForItsAccount() throws Exception {
    // 15:59Z of the previous UTC day falls on yesterday's school date and 16:00Z on today's, shown
    // as 00:00.
    record(-1, "15:59", "type:MEAL,note:late");
    record(-1, "16:00", "type:MEAL,note:midnight");
    MainActivity activity = signIn(launch(), "mira@castle.example", "castle2026", "00:00 MEAL midnight - Ben");
    assertFalse(texts(activity).contains("late"));
    click(activity, "Aisha", "Ben");
    find(activity, "Note").setText("ate well");
    click(activity, "Save");
    awaitText(activity, "MEAL HALF ate well - Aisha, Ben");
    // The reload rebuilt the check boxes unchecked, so this Save has no students.
    click(activity, "Save");
    awaitText(activity, "STUDENTS_REQUIRED");
    server.stop();
    click(activity, "Chen", "Save");
    awaitText(activity, "kept and sent later");
    server.start();
    // A new launch sends the kept record before listing, so Chen's record appears.
    awaitText(launch(), "MEAL HALF - Chen");
    awaitText(launch(), "Sign out");
    server.stop();
    // Chen is still checked on the old screen, so this Save keeps a second record; sign-out then
    // runs with the server down.
    click(activity, "Save", "Sign out");
    awaitText(activity, "Sign in");
    server.start();
    // Lee belongs to organization 2, and the record kept for Mira's account is not sent under
    // Lee's session.
    signIn(activity, "lee@tower.example", "tower2026", "Sign out");
    // Two seeded records, the Aisha and Ben save and the first Chen record.
    assertEquals(4, server.activities.get(1).length());
    assertNull(server.activities.get(2));
  }

  @Test
  public void uploadsAPhotoAndShowsIt() throws Exception {
    MainActivity activity = signIn(launch(), "mira@castle.example", "castle2026", "Aisha");
    click(activity, "Aisha", "Ben", "Photo");
    Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
    assertNotEquals(0, capture.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    try (OutputStream camera = activity.getContentResolver().openOutputStream(output)) {
      // A 7 by 5 JPEG, whose width is checked once it is shown.
      ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "jpg", camera);
    }
    shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    awaitText(activity, "PHOTO - Aisha, Ben");
    ImageView photo = (ImageView) views(activity.getWindow().getDecorView()).stream()
        .filter(ImageView.class::isInstance).findFirst().get();
    assertEquals(7, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    try (OutputStream camera = activity.getContentResolver().openOutputStream(output)) {
      // One byte over 5 MiB, which comes back as PHOTO_TOO_LARGE.
      camera.write(new byte[5 * 1024 * 1024 + 1]);
    }
    shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    awaitText(activity, "PHOTO_TOO_LARGE");
    // Only the capture URI itself opens for writing, not a path below it.
    assertThrows(Exception.class, () -> activity.getContentResolver().openOutputStream(Uri.withAppendedPath(output, "x")));
  }

  @Test
  public void registersForPushAndOpensNotifications() throws Exception {
    // At 00:30Z and 00:40Z of today's school date, shown as 08:30 and 08:40.
    record(0, "00:30", "type:TEMPERATURE,temperatureStatus:OTHER,note:'38.5'");
    record(0, "00:40", "type:TEMPERATURE,temperatureStatus:NORMAL");
    MainActivity activity = signIn(launch(), "mira@castle.example", "castle2026", "Aisha");
    await(() -> PushRegistration.isRegistered(activity));
    JSONObject device = server.devices.values().iterator().next();
    assertEquals("FCM", device.get("provider"));
    assertEquals(Locale.getDefault().getLanguage(), device.get("locale"));
    AlphaMessagingService service = Robolectric.setupService(AlphaMessagingService.class);
    service.onNewToken("fresh");
    await(() -> new SessionStore(activity, "push_token").read().equals("fresh"));
    // One message with a notification and a review destination, one with an empty notification,
    // one with data only.
    service.onMessageReceived(new RemoteMessage("review", Map.of("destination", "temperature-review"),
        new RemoteMessage.Notification("Temperature", "Ben needs a check")));
    service.onMessageReceived(new RemoteMessage("update", Map.of(), new RemoteMessage.Notification(null, null)));
    service.onMessageReceived(new RemoteMessage("data", Map.of(), null));
    ShadowNotificationManager posted = shadowOf(service.getSystemService(NotificationManager.class));
    // Notifications are looked up by the hash of each message id.
    Notification review = posted.getNotification("review".hashCode());
    Notification update = posted.getNotification("update".hashCode());
    // Only two are posted, so the data-only message makes no notification.
    assertEquals(2, posted.size());
    assertEquals("temperature_reviews", review.getChannelId());
    assertEquals("care_updates", update.getChannelId());
    // The review notification's intent opens a list of only OTHER temperatures.
    MainActivity opened = launch(shadowOf(review.contentIntent).getSavedIntent());
    awaitText(opened, "08:30 TEMPERATURE OTHER 38.5 - Ben");
    assertFalse(texts(opened).contains("TEMPERATURE NORMAL"));
    // The update's intent reloads the same activity, now with the full list.
    opened.onNewIntent(shadowOf(update.contentIntent).getSavedIntent());
    awaitText(opened, "08:40 TEMPERATURE NORMAL - Ben");
    click(opened, "Sign out");
    awaitText(opened, "Sign in");
    // Sign-out unregisters the device locally and removes the newest token from the server.
    assertFalse(PushRegistration.isRegistered(activity));
    assertFalse(server.devices.containsKey("fresh"));
  }
}
