/*
 * Calls CareRules directly with fixed inputs, one assertion per rule, each case on or just past a
 * limit.
 */
package com.torratro.alphacastle.preschool;

import static org.junit.Assert.*;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;

import org.junit.Test;

public final class CareRulesTest {
  private static final Instant NOW = Instant.now();

  /**
   * A null status makes a MEAL with portion FULL; any other status makes a TEMPERATURE.
   */
  private static String check(List<Integer> ids, String status, String note, Instant at) {
    return CareRules.validate(ids, status == null ? "MEAL" : "TEMPERATURE", status, "FULL", note, at, NOW);
  }

  @Test
  public void checksEachRuleAtItsBounds() {
    // A duplicated id still fails STUDENTS_REQUIRED.
    assertEquals("STUDENTS_REQUIRED", check(List.of(1, 1), null, "", NOW));
    assertEquals("MEAL_PORTION_REQUIRED", CareRules.validate(List.of(1), "MEAL", null, "ALL", "", NOW, NOW));
    assertEquals("TEMPERATURE_NOTE_REQUIRED", check(List.of(1, 2), "OTHER", "38.5", NOW));
    assertEquals("TEMPERATURE_NOTE_REQUIRED", check(List.of(1), "OTHER", " ", NOW));
    // 200 emoji are 400 UTF-16 chars yet pass, so the note limit does not count chars; a time
    // seven days back is still accepted.
    assertNull(check(List.of(1), "OTHER", "\uD83D\uDE00".repeat(200), NOW.minusSeconds(7 * 24 * 3600)));
    assertEquals("NOTE_TOO_LONG", check(List.of(1), null, "a".repeat(201), NOW));
    assertEquals("INVALID_OCCURRED_AT", check(List.of(1), null, "", NOW.plusSeconds(1)));
    // 16:00Z falls on the next school date.
    assertEquals(LocalDate.parse("2026-12-16"), CareRules.schoolDate("2026-12-15T16:00:00Z"));
    assertTrue(CareRules.validPassword("abcdefg1"));
    assertFalse(CareRules.validPassword("abcdef1"));
    assertFalse(CareRules.validPassword("abcdefgh"));
  }
}
