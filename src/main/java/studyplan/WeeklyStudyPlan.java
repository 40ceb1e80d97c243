package studyplan;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The weekly study plan the Dart side stores: {"weekdays":[1..7]}, 1 being Monday. */
public final class WeeklyStudyPlan {
    private WeeklyStudyPlan() {
    }

    /**
     * True when the study day of now is one of the plan's weekdays. Study days roll over at 04:00
     * Tokyo time, as in ReminderScheduler.fireSlot.
     */
    public static boolean appliesAt(long now, String plan) throws JSONException {
        Calendar studyDay = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        studyDay.setTimeInMillis(now);
        studyDay.add(Calendar.HOUR_OF_DAY, -4);
        // Calendar counts Sunday as 1; the plan counts Monday as 1 and Sunday as 7.
        int weekday = studyDay.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : studyDay.get(Calendar.DAY_OF_WEEK) - 1;
        JSONArray weekdays = new JSONObject(plan).getJSONArray("weekdays");
        for (int index = 0; index < weekdays.length(); index++) {
            if (weekdays.getInt(index) == weekday) {
                return true;
            }
        }
        return false;
    }
}
