/*
 * Validated weekly reminder time carrying one or more reminder kinds. It is built from the channel
 * map or stored JSON and written back to JSON. The constructor checks every field, so each way of
 * building a slot rejects bad input with IllegalArgumentException. toJson writes kinds sorted, so
 * equal slots serialize identically whatever the set's order, and fromJson reads that form back.
 */
package app.archive;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ReminderSlot {
    /**
     * The only kind strings the constructor accepts.
     */
    public static final Set ALLOWED_KINDS =
        SetsKt.setOf(
            new String[] {"dueReview", "newWordsNotStarted"});

    public final String id;
    public final int weekday;
    public final int hour;
    public final int minute;
    /**
     * Non-empty and a subset of ALLOWED_KINDS; equality compares it as a set, so element order
     * does not matter.
     */
    public final Set kinds;

    public ReminderSlot(String id, int weekday, int hour, int minute, Set kinds) {
      Intrinsics.checkNotNullParameter(id, "id");
      Intrinsics.checkNotNullParameter(kinds, "kinds");
      this.id = id;
      this.weekday = weekday;
      this.hour = hour;
      this.minute = minute;
      this.kinds = kinds;
      // Example: an id of 121 characters, or one made only of spaces, is rejected.
      if (StringsKt.isBlank(id) || id.length() > 120) throw new IllegalArgumentException("Failed requirement.");
      // The upper bounds are exclusive: weekday 7 passes and 8 fails; likewise hour 24 and minute
      // 60 fail.
      if (!(1 <= weekday && weekday < 8)) throw new IllegalArgumentException("Failed requirement.");
      if (!(0 <= hour && hour < 24)) throw new IllegalArgumentException("Failed requirement.");
      if (!(0 <= minute && minute < 60)) throw new IllegalArgumentException("Failed requirement.");
      if (kinds.isEmpty()) throw new IllegalArgumentException("Failed requirement.");
      Iterator iterator = kinds.iterator();
      while (iterator.hasNext()) {
        // A non-String element throws ClassCastException here before the membership test.
        if (!ALLOWED_KINDS.contains((String) iterator.next())) {
          throw new IllegalArgumentException("Failed requirement.");
        }
      }
    }

    /**
     * The inverse of toJson for the map the Dart side sends; numbers may be Integer or Long.
     */
    public static ReminderSlot fromMap(Map<String, ?> map) {
      Set<String> kinds = new LinkedHashSet<>();
      // A missing kinds entry throws NullPointerException; duplicate kinds collapse in the set and
      // first-seen order is kept.
      for (Object kind : (List<?>) map.get("kinds")) kinds.add((String) kind);
      // Number.intValue accepts Integer or Long; a Long is truncated to its low 32 bits before the
      // constructor's range checks.
      return new ReminderSlot((String) map.get("id"), ((Number) map.get("weekday")).intValue(),
          ((Number) map.get("hour")).intValue(), ((Number) map.get("minute")).intValue(), kinds);
    }

    public static ReminderSlot fromJson(JSONObject json) throws JSONException {
      Set<String> kinds = new LinkedHashSet<>();
      JSONArray kindValues = json.getJSONArray("kinds");
      // Duplicate kinds in the array collapse into one set entry.
      for (int index = 0; index < kindValues.length(); index++) kinds.add(kindValues.getString(index));
      // getInt throws JSONException when a key is missing; out-of-range values reach the
      // constructor and fail there.
      return new ReminderSlot(json.getString("id"), json.getInt("weekday"), json.getInt("hour"), json.getInt("minute"), kinds);
    }

    public final JSONObject toJson() throws JSONException {
      JSONObject json = new JSONObject();
      json.put("id", this.id);
      json.put("weekday", this.weekday);
      json.put("hour", this.hour);
      json.put("minute", this.minute);
      // Kinds are written in sorted order.
      Collection kindValues = this.kinds;
      Intrinsics.checkNotNullParameter(kindValues, "<this>");
      List sortedValues;
      // Sets of zero or one element are copied as they are; larger ones are sorted.
      if (kindValues.size() <= 1) {
        sortedValues = CollectionsKt.toList(kindValues);
      } else {
        // Copies into a Comparable array so Arrays.sort uses natural String order:
        // {newWordsNotStarted, dueReview} becomes [dueReview, newWordsNotStarted].
        Object[] array = kindValues.toArray(new Comparable[0]);
        Comparable[] comparables = (Comparable[]) array;
        Intrinsics.checkNotNullParameter(comparables, "<this>");
        if (comparables.length > 1) {
          Arrays.sort(comparables);
        }
        sortedValues = ArraysKt.asList(array);
      }
      json.put("kinds", new JSONArray(sortedValues));
      return json;
    }

    public final boolean equals(Object other) {
      if (this == other) return true;
      if (!(other instanceof ReminderSlot)) return false;
      ReminderSlot reminderSlot = (ReminderSlot) other;
      if (!Intrinsics.areEqual(this.id, reminderSlot.id)) return false;
      if (this.weekday != reminderSlot.weekday) return false;
      if (this.hour != reminderSlot.hour) return false;
      if (this.minute != reminderSlot.minute) return false;
      return Intrinsics.areEqual(this.kinds, reminderSlot.kinds);
    }

    public final int hashCode() {
      // Folds the fields with multiply-by-31 steps; the set's own hash ignores order, which
      // matches set equality.
      return (((((((this.id.hashCode() * 31) + Integer.hashCode(this.weekday)) * 31) + Integer.hashCode(this.hour)) * 31) + Integer.hashCode(this.minute)) * 31) + this.kinds.hashCode();
    }

    public final String toString() {
      // The printed name is BeltaDexNativeReminderSlot rather than the class name, so log searches
      // must use that string.
      return "BeltaDexNativeReminderSlot(id=" + this.id + ", weekday=" + this.weekday + ", hour=" + this.hour + ", minute=" + this.minute + ", kinds=" + this.kinds + ")";
    }
  }
