package com.torratro.alphacastle.preschool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start: the server stand-in, then MainActivity as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public final class Start {
  @Test
  public void start() throws Exception {
    StubServer server = new StubServer();
    server.start();
    MainActivity activity = MainActivityTest.launch();
    MainActivityTest.awaitText(activity, "Sign in");
    System.out.print("MainActivity shows:" + MainActivityTest.texts(activity));
    server.stop();
  }
}
