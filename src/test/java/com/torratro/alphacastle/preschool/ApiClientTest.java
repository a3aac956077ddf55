/*
 * Asserts that trustedUri throws IllegalArgumentException for a foreign host, plain http, a
 * scheme-relative address with user info, and /apix.
 */
package com.torratro.alphacastle.preschool;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

public final class ApiClientTest {
  @Test
  public void refusesUrlsOutsideTheOriginsApi() {
    for (String path : new String[] {"https://a.example/api/", "http://app.example/api/", "//u@app.example/api/", "/apix"}) {
      assertThrows(path, IllegalArgumentException.class, () -> ApiClient.trustedUri(path));
    }
  }
}
