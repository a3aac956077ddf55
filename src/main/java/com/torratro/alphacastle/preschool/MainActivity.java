/*
 * Builds every screen in code inside one scrolling vertical layout, which show() empties first:
 * sign-in, a forced password change, and the Today list with its record form. background() queues
 * each network step on a single-thread executor, so steps run in order off the UI thread and post
 * results or failures back with runOnUiThread. open() starts the flow for each intent. With no
 * stored session it shows sign-in; otherwise loadSession confirms the session, and loadToday sends
 * any kept record, then fetches students, today's activities and their photos for showToday. The
 * user and destination fields are shared by both threads.
 */
package com.torratro.alphacastle.preschool;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** The app's start. Network calls run one at a time off the UI thread; results show on it. */
public final class MainActivity extends Activity {
  private static final int PHOTO = 1;
  /**
   * Every capture is given this one output URI, and onActivityResult reads the photo back from it.
   */
  private static final Uri CAPTURE = Uri.parse("content://com.torratro.alphacastle.preschool.camera/capture.jpg");
  private static final int PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
  /**
   * One thread: a Save followed by Sign out, for example, reaches the server in that order.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Today's check boxes; show() empties the list, so selected() sees only the current screen's
   * boxes.
   */
  private final List<CheckBox> students = new ArrayList<>();
  private ApiClient client;
  /**
   * Set on the executor thread by loadSession and read there by loadToday and save; null on the
   * sign-in screen.
   */
  private JSONObject user;
  private String destination;
  private LinearLayout content;
  private TextView status;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    AlphaMessagingService.ensureChannels(getSystemService(NotificationManager.class));
    client = new ApiClient(this);
    content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(content);
    setContentView(scroll);
    // An empty screen with its status view exists before open() queues any work, so an early
    // failed() has a view to write to.
    show();
    open(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    // Rechecks the session and reloads the list under the new destination.
    open(intent);
  }

  // A notification's tap names a destination; the launcher names none: Today.
  private void open(Intent intent) {
    // String.valueOf turns a missing extra into "null", so destination is never null and the
    // equals checks below cannot throw.
    destination = String.valueOf(intent.getStringExtra("destination"));
    // Only an empty stored value counts as signed out; loadSession asks the server whether a
    // stored one still holds.
    if (new SessionStore(this).read().isEmpty()) {
      showSignIn();
    } else {
      background(this::loadSession);
    }
  }

  private void loadSession() throws Exception {
    JSONObject found = client.get("/api/auth/session").optJSONObject("user");
    if (found == null) {
      // The server no longer knows the stored cookie.
      client.clearSession();
      runOnUiThread(this::showSignIn);
      return;
    }
    user = found;
    loadToday();
  }

  private void loadToday() throws Exception {
    PendingRecord pending = new PendingRecord(this);
    // A record kept while offline is sent before the list is fetched, so it appears in the list
    // that follows.
    JSONObject unsent = pending.read(user);
    if (unsent != null) {
      try {
        client.request(unsent.getString("path"), unsent.getString("method"), unsent.getJSONObject("body"));
      } catch (ApiClient.Failure refused) {
        // The server has answered, and would answer a retry the same way.
      }
      // Reached after success or a Failure; an IOException skips it and propagates, so the record
      // is kept for the next load.
      pending.clear();
    }
    JSONArray all = client.get("/api/students").getJSONArray("students");
    JSONArray activities = client.get("/api/activities").getJSONArray("activities");
    List<JSONObject> shown = new ArrayList<>();
    Map<String, byte[]> photos = new HashMap<>();
    for (int index = 0; index < activities.length(); index++) {
      JSONObject activity = activities.getJSONObject(index);
      // Skips activities off today's school date, and in temperature review also any that is not a
      // TEMPERATURE with status OTHER (&& binds before ||). As the tests show, 16:00Z already
      // counts as the next school day, while 15:59Z does not.
      if (!CareRules.schoolDate(activity.getString("occurredAt")).equals(LocalDate.now(CareRules.SCHOOL_ZONE))
          || destination.equals("temperature-review") && !(activity.optString("type").equals("TEMPERATURE")
              && activity.optString("temperatureStatus").equals("OTHER"))) continue;
      shown.add(activity);
      String photo = activity.optString("photo");
      // Photos are downloaded here, off the UI thread, keyed by path so showToday can look them
      // up.
      if (!photo.isEmpty()) photos.put(photo, client.image(photo));
    }
    runOnUiThread(() -> showToday(all, shown, photos));
  }

  private void showSignIn() {
    user = null;
    show();
    add(new ImageView(this)).setImageResource(R.mipmap.brand_mark);
    EditText email = field("Email", InputType.TYPE_CLASS_TEXT);
    EditText password = field("Password", PASSWORD);
    button("Sign in", view -> {
      // Field text is read on the UI thread; only the request and reload run in the background. A
      // refused login throws a 401 Failure, and failed() shows this screen again with its code.
      JSONObject login = ApiClient.json(
          "email", email.getText().toString(), "password", password.getText().toString());
      background(() -> {
        client.request("/api/auth/login", "POST", login);
        loadSession();
      });
    });
  }

  private void showPassword() {
    show();
    EditText password = field("New password", PASSWORD);
    button("Change password", view -> {
      String value = password.getText().toString();
      // Checked locally, so a weak password sends no request and only updates the status line.
      if (!CareRules.validPassword(value)) {
        status.setText("Use 8 to 128 characters with at least one letter and one digit.");
        return;
      }
      background(() -> {
        client.request("/api/account/password", "POST", ApiClient.json("password", value));
        loadSession();
      });
    });
  }

  private void showToday(JSONArray all, List<JSONObject> shown, Map<String, byte[]> photos) {
    show();
    // Done on each Today screen while isRegistered() is false, passing the device's language.
    if (!PushRegistration.isRegistered(this)) {
      PushRegistration.sync(this, Locale.getDefault().getLanguage());
      // POST_NOTIFICATIONS is a runtime permission only from API 33 on.
      if (Build.VERSION.SDK_INT >= 33) {
        requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
      }
    }
    add(new TextView(this)).setText(destination.equals("temperature-review") ? "Temperature reviews" : "Today");
    Map<Integer, String> names = new HashMap<>();
    for (int index = 0; index < all.length(); index++) {
      JSONObject student = all.optJSONObject(index);
      names.put(student.optInt("id"), student.optString("name"));
      CheckBox box = add(new CheckBox(this));
      box.setText(student.optString("name"));
      // The id travels in the tag; selected() casts it back to Integer.
      box.setTag(student.optInt("id"));
      students.add(box);
    }
    // Each spinner starts on its first value, so a plain Save sends a MEAL with portion HALF.
    Spinner type = choice("MEAL", "TEMPERATURE");
    Spinner temperature = choice("NORMAL", "OTHER");
    Spinner portion = choice("HALF", "FULL");
    EditText note = field("Note", InputType.TYPE_CLASS_TEXT);
    button("Save", view -> save(type.getSelectedItem().toString(),
        temperature.getSelectedItem().toString(), portion.getSelectedItem().toString(),
        note.getText().toString()));
    button("Photo", view -> takePhoto());
    button("Sign out", view -> signOut());
    // Times show in the school zone: an activity at 16:00Z prints as 00:00.
    DateTimeFormatter time = DateTimeFormatter.ofPattern("HH:mm").withZone(CareRules.SCHOOL_ZONE);
    for (JSONObject activity : shown) {
      // Builds lines such as "08:30 TEMPERATURE OTHER 38.5 - Ben": the time, each non-empty field
      // in this order, then student names after a dash, comma-separated.
      StringBuilder line = new StringBuilder(time.format(Instant.parse(activity.optString("occurredAt"))));
      for (String key : new String[] {"type", "temperatureStatus", "mealPortion", "note"}) {
        if (!activity.optString(key).isEmpty()) line.append(' ').append(activity.optString(key));
      }
      JSONArray ids = activity.optJSONArray("studentIds");
      for (int index = 0; ids != null && index < ids.length(); index++) {
        line.append(index == 0 ? " - " : ", ").append(names.get(ids.optInt(index)));
      }
      add(new TextView(this)).setText(line);
      byte[] photo = photos.get(activity.optString("photo"));
      if (photo != null) {
        add(new ImageView(this)).setImageBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.length));
      }
    }
  }

  private List<Integer> selected() {
    List<Integer> ids = new ArrayList<>();
    for (CheckBox box : students) {
      // Ids come in check-box order, not click order, which gives "Aisha, Ben".
      if (box.isChecked()) ids.add((Integer) box.getTag());
    }
    return ids;
  }

  private void save(String type, String temperature, String portion, String note) {
    List<Integer> ids = selected();
    Instant now = Instant.now();
    String temperatureStatus = type.equals("TEMPERATURE") ? temperature : null;
    String mealPortion = type.equals("MEAL") ? portion : null;
    // The same instant is passed as occurrence time and as current time; a non-null result is an
    // error code, shown as is.
    String code = CareRules.validate(ids, type, temperatureStatus, mealPortion, note, now, now);
    if (code != null) {
      status.setText(code);
      return;
    }
    JSONObject body = ApiClient.json("studentIds", new JSONArray(ids), "type", type,
        "temperatureStatus", temperatureStatus, "mealPortion", mealPortion, "note", note,
        "occurredAt", now.toString());
    background(() -> {
      try {
        client.request("/api/activities", "POST", body);
      } catch (IOException unreachable) {
        new PendingRecord(this).save(user.getInt("id"), user.getInt("organizationId"),
            "/api/activities", "POST", body);
        runOnUiThread(() -> status.setText("No connection: the record is kept and sent later."));
        return;
      }
      loadToday();
    });
  }

  private void takePhoto() {
    startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        .putExtra(MediaStore.EXTRA_OUTPUT, CAPTURE)
        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), PHOTO);
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    if (request != PHOTO || result != RESULT_OK) return;
    // The check boxes are read when the camera returns, not when Photo was pressed.
    JSONArray ids = new JSONArray(selected());
    background(() -> {
      try (InputStream photo = getContentResolver().openInputStream(CAPTURE)) {
        // The whole file is read into memory; a refused upload reaches failed() like any other
        // Failure.
        client.upload(ids, photo.readAllBytes());
      }
      loadToday();
    });
  }

  private void signOut() {
    background(() -> {
      // Unregistered first, while the session cookie still works.
      PushRegistration.unregister(this, client);
      try {
        client.request("/api/auth/logout", "POST", null);
      } finally {
        client.clearSession();
        runOnUiThread(this::showSignIn);
      }
    });
  }

  private void background(Work work) {
    io.execute(() -> {
      try {
        work.run();
      } catch (Exception exception) {
        runOnUiThread(() -> failed(exception));
      }
    });
  }

  private void failed(Exception exception) {
    // Every other exception, a JSON parse error included, gets this same message.
    if (!(exception instanceof ApiClient.Failure)) {
      status.setText("No connection to the server.");
      return;
    }
    ApiClient.Failure failure = (ApiClient.Failure) exception;
    // The code is tested before the status, so a password demand wins whatever its status.
    if (failure.code.equals("PASSWORD_CHANGE_REQUIRED")) {
      showPassword();
    } else if (failure.status == 401) {
      // No session is left: ApiClient has cleared it, or sign-in itself was refused.
      showSignIn();
    }
    // Set after any screen change, since show() replaces the status view.
    status.setText(failure.code);
  }

  private void show() {
    content.removeAllViews();
    students.clear();
    status = add(new TextView(this));
  }

  private <V extends View> V add(V view) {
    content.addView(view);
    return view;
  }

  private EditText field(String hint, int type) {
    EditText field = add(new EditText(this));
    field.setHint(hint);
    field.setInputType(type);
    return field;
  }

  private Spinner choice(String... values) {
    Spinner spinner = add(new Spinner(this));
    spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values));
    return spinner;
  }

  private void button(String label, View.OnClickListener click) {
    Button button = add(new Button(this));
    button.setText(label);
    button.setOnClickListener(click);
  }

  private interface Work {
    /**
     * Unlike Runnable, lets queued steps throw checked exceptions.
     */
    void run() throws Exception;
  }
}
