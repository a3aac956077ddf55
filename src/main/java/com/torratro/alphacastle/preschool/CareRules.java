/*
 * Checks care records and passwords against fixed rules and maps an instant to a school-local
 * date. The timezone comes from SCHOOL_ZONE.
 */
package com.torratro.alphacastle.preschool;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collection;
import java.util.HashSet;

public final class CareRules {
  public static final ZoneId SCHOOL_ZONE = ZoneId.of("Asia/Kuala_Lumpur");

  private CareRules() {}

  /**
   * Returns the first failing error code in check order, or null if valid. There must be 1–100
   * distinct student ids. MEAL needs HALF or FULL. TEMPERATURE needs NORMAL or OTHER, and OTHER
   * needs exactly one student and a non-blank note. The note may hold at most 200 code points, so
   * an emoji counts once. occurredAt may be now, or back to exactly seven days earlier; one second
   * more fails. note must be non-null.
   */
  public static String validate(
      Collection<Integer> studentIds,
      String type,
      String temperatureStatus,
      String mealPortion,
      String note,
      Instant occurredAt,
      Instant now) {
    if (studentIds.isEmpty() || studentIds.size() > 100 || new HashSet<>(studentIds).size() != studentIds.size()) {
      return "STUDENTS_REQUIRED";
    }
    if ("MEAL".equals(type) && !"HALF".equals(mealPortion) && !"FULL".equals(mealPortion)) {
      return "MEAL_PORTION_REQUIRED";
    }
    if ("TEMPERATURE".equals(type)) {
      if (!"NORMAL".equals(temperatureStatus) && !"OTHER".equals(temperatureStatus)) {
        return "TEMPERATURE_STATUS_REQUIRED";
      }
      if ("OTHER".equals(temperatureStatus) && (studentIds.size() != 1 || note.trim().isEmpty())) {
        return "TEMPERATURE_NOTE_REQUIRED";
      }
    }
    if (note.codePointCount(0, note.length()) > 200) return "NOTE_TOO_LONG";
    if (occurredAt.isAfter(now) || occurredAt.isBefore(now.minusSeconds(7L * 24L * 3600L))) {
      return "INVALID_OCCURRED_AT";
    }
    return null;
  }

  /**
   * An instant at 17:00Z maps to 01:00 the next day in UTC+8, so it falls on the next school date.
   */
  public static LocalDate schoolDate(String occurredAt) {
    return Instant.parse(occurredAt).atZone(SCHOOL_ZONE).toLocalDate();
  }

  /**
   * Length is counted in UTF-16 units. At least one ASCII letter and one digit are required.
   */
  public static boolean validPassword(String value) {
    return value.length() >= 8 && value.length() <= 128 && value.matches(".*[a-zA-Z].*") && value.matches(".*[0-9].*");
  }
}
