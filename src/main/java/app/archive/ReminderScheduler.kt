/*
 * Schedules weekly reminder alarms through AlarmManager, keeps the slot list as JSON in shared
 * preferences, and decides when an alarm fires which notification to post. applyConfig stores a
 * due-only configuration and replaces the slots with seven weekday slots. saveSlots cancels the
 * alarms of the previously stored slots, writes the new list, then arms each slot. When an alarm
 * fires, fireSlot drops it unless it still equals the stored slot. It then tries the due-only path
 * in showDueNotification, or builds a localized notification from stored facts and Flutter
 * preferences, and re-arms the slot for the next week.
 */
package app.archive

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.beltadex.beltadex.BeltaDexReminderReceiver
import studyplan.WeeklyStudyPlan
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object ReminderScheduler {
  private const val PREFERENCES = "beltadex_v14_reminder_schedule"
  private const val KEY_SLOTS = "slots"
  private const val DUE_ONLY_PREFERENCES = "beltadex_due_only_v2"
  private const val KEY_DUE_ONLY_CONFIG = "config"
  private const val KEY_DUE_ONLY_LAST_DAY = "lastDay"
  private const val KIND_DUE_REVIEW = "dueReview"
  private const val ACTION_FIRE = "com.beltadex.beltadex.action.FIRE_LEARNING_REMINDER"
  /**
   * Extra key under which the slot's JSON travels inside the alarm intent.
   */
  private const val EXTRA_SLOT = "slot"

  /**
   * Missing or mistyped hour, minute, dueAt or enabled values throw IllegalStateException, and an
   * out-of-range time throws IllegalArgumentException; a missing title or countBody is stored as
   * an empty string.
   */
  fun applyConfig(context: Context, config: Map<*, *>) {
    val hour = (config["hour"] as? Number)?.toInt()
      ?: error("Missing hour")
    val minute = (config["minute"] as? Number)?.toInt()
      ?: error("Missing minute")
    require(hour in 0..23 && minute in 0..59)
    val deadlines = (config["dueAt"] as? List<*>)
      ?.map { (it as? Number)?.toLong() ?: error("Invalid deadline") }
      ?: error("Missing deadlines")
    val enabled = config["enabled"] as? Boolean ?: error("Missing enabled")
    val dueOnlyConfig = JSONObject()
      .put("enabled", enabled)
      .put("dueAt", JSONArray(deadlines))
      .put("title", config["title"] as? String ?: "")
      .put("countBody", config["countBody"] as? String ?: "")
    // commit writes synchronously, so the due-only config is stored before the slots are replaced,
    // and check throws if the write failed.
    val committed = context.getSharedPreferences(DUE_ONLY_PREFERENCES, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_DUE_ONLY_CONFIG, dueOnlyConfig.toString())
      .commit()
    check(committed)
    // Disabled yields an empty list, so saveSlots only cancels the old alarms and stores an empty
    // array; otherwise the ids run from "due-only-v2-1" to "due-only-v2-7".
    val slots = if (!enabled) emptyList() else (1..7).map { weekday ->
      ReminderSlot(
        "due-only-v2-$weekday",
        weekday,
        hour,
        minute,
        setOf(KIND_DUE_REVIEW),
      )
    }
    saveSlots(context, slots, persist = true)
  }

  @Synchronized
  fun saveSlots(context: Context, slots: List<ReminderSlot>, persist: Boolean) {
    // A non-persisting call is ignored while a due-only config exists, so it cannot overwrite the
    // due-only slots.
    if (!persist && context.getSharedPreferences(DUE_ONLY_PREFERENCES, Context.MODE_PRIVATE).contains(KEY_DUE_ONLY_CONFIG)) return
    // Must run before the new list is written, because cancelExisting rebuilds PendingIntents from
    // the slots that are still stored.
    cancelExisting(context)
    val json = JSONArray()
    slots.forEach { json.put(it.toJson()) }
    val committed = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_SLOTS, json.toString())
      .commit()
    check(committed) { "Reminder schedule could not be saved." }
    slots.forEach { scheduleSlot(context, it) }
  }

  @Synchronized
  fun showDueNotification(context: Context, slot: ReminderSlot): Boolean {
    // For other slots the result only reports whether a due-only config exists; fireSlot takes
    // true to mean "just re-arm".
    if (!slot.id.startsWith("due-only-v2-")) return context.getSharedPreferences(DUE_ONLY_PREFERENCES, Context.MODE_PRIVATE).contains(KEY_DUE_ONLY_CONFIG)
    val preferences = context.getSharedPreferences(DUE_ONLY_PREFERENCES, Context.MODE_PRIVATE)
    // A missing or unparseable config returns true, so fireSlot re-arms without posting anything.
    val config = runCatching {
      val stored = preferences.getString(KEY_DUE_ONLY_CONFIG, null) ?: return true
      JSONObject(stored)
    }.getOrNull() ?: return true
    val dueAt = runCatching {
      val values = config.getJSONArray("dueAt")
      (0 until values.length()).map { values.getLong(it) }
    }.getOrNull() ?: return true
    val now = System.currentTimeMillis()
    // Counts deadlines at or before now; dueAt [1000, 5000] with now 3000 gives 1.
    val dueCount = dueAt.count { it <= now }
    // Uses the device's default time zone, unlike the 04:00 Tokyo rollover in fireSlot.
    val studyDay = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())
    val alreadyFired = preferences.getString(KEY_DUE_ONLY_LAST_DAY, null)
    // yyyy-MM-dd strings compare lexically in date order, so a stored day equal to or later than
    // today blocks a second post.
    if (!config.optBoolean("enabled", false) || dueCount <= 0 || (alreadyFired != null && studyDay <= alreadyFired)) {
      return true
    }
    val title = config.optString("title")
    val body = config.optString("countBody")
    // The body needs a {count} placeholder and the title must not be blank; a body of "{count}
    // due" with 3 due becomes "3 due".
    val notification = body.takeIf { dueCount > 0 && !title.isNullOrBlank() && !it.isNullOrBlank() && it.contains("{count}") }
      ?.replace("{count}", dueCount.toString())
      ?.let { title to it }
      ?: return true
    // From API 33 the POST_NOTIFICATIONS runtime permission must be granted.
    val permissionGranted = Build.VERSION.SDK_INT < 33 ||
      context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    val transportState = NotificationChannelInitializer.getNotificationState(context)
    // The pair's first value must be true, and from API 26 its second value too.
    val transportAvailable = permissionGranted && transportState.first && (Build.VERSION.SDK_INT < 26 || transportState.second)
    // The study day is recorded before posting, so the due notification is shown at most once per day.
    if (!transportAvailable || !preferences.edit().putString(KEY_DUE_ONLY_LAST_DAY, studyDay).commit()) return true
    NotificationChannelInitializer.showReminder(context, slot, setOf(KIND_DUE_REVIEW), notification)
    return true
  }

  @JvmStatic
  fun fireSlot(context: Context, slot: ReminderSlot) {
    // The slot from the intent is compared with the stored one by equals; a changed or removed
    // slot is dropped and not re-armed.
    val current = loadSlots(context).firstOrNull { it.id == slot.id }
    if (current != slot) return
    // If showDueNotification throws, the result falls back to whether a due-only config exists.
    val dueConfigured = runCatching { showDueNotification(context, current) }
      .getOrElse { context.getSharedPreferences(DUE_ONLY_PREFERENCES, Context.MODE_PRIVATE).contains(KEY_DUE_ONLY_CONFIG) }
    // Due-only slots are re-armed whether or not the notification could be shown.
    if (current.id.startsWith("due-only-v2-") || dueConfigured) {
      scheduleSlot(context, current)
      return
    }
    // Reads from the same preferences file as the slots; unparseable facts become null.
    val facts = context.getSharedPreferences("beltadex_v14_reminder_schedule", Context.MODE_PRIVATE)
      .getString("facts", null)
      ?.let { runCatching { BeltaDexReminderFacts.fromJson(JSONObject(it)) }.getOrNull() }
    val now = Calendar.getInstance().timeInMillis
    // Study days roll over at 04:00 Tokyo time.
    val studyDayCalendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo")).apply {
      timeInMillis = now
      // Subtracting four hours makes 03:30 Tokyo time count as the previous study day.
      add(Calendar.HOUR_OF_DAY, -4)
    }
    val studyDay = String.format(
      Locale.ROOT,
      "%04d-%02d-%02d",
      studyDayCalendar.get(Calendar.YEAR),
      studyDayCalendar.get(Calendar.MONTH) + 1,
      studyDayCalendar.get(Calendar.DAY_OF_MONTH),
    )
    val planScope = facts?.weeklyPlanScope
    // Any missing key in the scope makes getString or getLong throw, and runCatching turns that
    // into false.
    val weeklyPlanAvailable = if (planScope == null) {
      false
    } else {
      // This check sits outside runCatching, so an uninitialized ArchiveStore throws out of
      // fireSlot.
      check(ArchiveStore.initialized) { "Reminder preferences require the archive gate" }
      runCatching {
        val preferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val accountId = planScope.getString("accountId")
        val environment = planScope.getString("environment")
        if (environment.isBlank()) return@runCatching false
        val activeEnvironment = preferences.getString("flutter.beltadex.reminder.activeEnvironment", null)
        val currentAccountId = preferences.getString("flutter.v14.cloud.accountId", null)
        val generation = planScope.getLong("environmentGeneration")
        val currentGeneration = preferences.getLong("flutter.v14.cloud.environmentGeneration", 1L)
        val accountEpoch = planScope.getLong("accountResetEpoch")
        val currentAccountEpoch = preferences.getLong("flutter.v14.cloud.accountResetEpoch", 0L)
        val membershipEvidence = planScope.getString("membershipEvidence")
        val currentMembership = preferences.getString("flutter.v14.cloud.membership", null)
        val validFrom = planScope.getLong("validFromMillis")
        val validUntil = planScope.getLong("validUntilMillis")
        // The scope must match the current session, account, environment, generation (default 1),
        // reset epoch (default 0) and membership, and now must lie in [validFrom, validUntil).
        if (!preferences.contains("flutter.v14.cloud.token") ||
          preferences.getBoolean("flutter.v14.cloud.sessionSignInRequired", false) ||
          environment.isEmpty() ||
          environment != activeEnvironment ||
          accountId.isEmpty() ||
          accountId != currentAccountId ||
          generation != currentGeneration ||
          accountEpoch != currentAccountEpoch ||
          membershipEvidence.isEmpty() ||
          membershipEvidence != currentMembership ||
          now < validFrom ||
          now >= validUntil
        ) {
          return@runCatching false
        }
        val plan = preferences.getString("flutter.beltadex.v14.weekly-study-plan.$environment.$accountId", null)
          ?: return@runCatching false
        // The stored plan's appliesAt result decides whether the new-words reminder is suppressed.
        WeeklyStudyPlan.appliesAt(now, plan)
      }.getOrDefault(false)
    }
    check(ArchiveStore.initialized) { "Reminder preferences require the archive gate" }
    val startedToday = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
      .getString("flutter.homeProgress.newWordsStartedStudyDayV1", null) == studyDay
    // With facts, dueReview needs a positive due count, and newWordsNotStarted stays only if the
    // facts belong to another study day or new words remain; other kinds stay. Without facts,
    // every kind except dueReview stays. For example, same-day facts with newWordsRemaining 0
    // remove newWordsNotStarted.
    val pendingKinds = current.kinds.filterNot { it == "newWordsNotStarted" && weeklyPlanAvailable }.filter {
      facts?.let { value ->
        when (it) {
          "dueReview" -> (value.countDueAt(now, studyDay) ?: 0) > 0
          else -> value.studyDay != studyDay || it != "newWordsNotStarted" || value.newWordsRemaining > 0
        }
      } ?: (it != "dueReview")
    }.filterNot { it == "newWordsNotStarted" && startedToday }.toSet()
    if (pendingKinds.isNotEmpty()) {
      val dueCount = facts?.countDueAt(now, studyDay) ?: 0
      // Only the language code is used: ja and zh get their own texts, and every other language
      // gets English.
      val locale = Locale.getDefault().language.lowercase(Locale.ROOT)
      val dueTitle = when (locale) {
        "ja" -> "期限が来たブロックが $dueCount 個あります"
        "zh" -> "有 $dueCount 块砖到期"
        else -> if (dueCount == 1) "1 brick is due" else "$dueCount bricks are due"
      }
      val newTitle = when (locale) {
        "ja" -> "今日の新しい単語"
        "zh" -> "今天的新词"
        else -> "Today's new words"
      }
      val newBody = when (locale) {
        "ja" -> "まだ始めていない新しい単語があります。"
        "zh" -> "今天还没开始新词学习。"
        else -> "Your new-word session is still waiting."
      }
      // Due review plus new words gives the due title with the new-words body; due review alone
      // gives an empty body; otherwise the new-words title and body are used.
      val showDue = pendingKinds.contains("dueReview") && dueCount > 0
      val content = if (showDue && pendingKinds.contains("newWordsNotStarted")) {
        dueTitle to newBody
      } else if (showDue) {
        dueTitle to ""
      } else {
        newTitle to newBody
      }
      NotificationChannelInitializer.showReminder(context, current, pendingKinds, content)
    }
    // Re-arms the slot for next week whether or not anything was posted.
    scheduleSlot(context, current)
  }

  @JvmStatic
  fun loadSlots(context: Context): List<ReminderSlot> {
    // A missing or malformed list reads as empty.
    val encoded = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
      .getString(KEY_SLOTS, null)
      ?: return emptyList()
    return runCatching {
      val array = JSONArray(encoded)
      (0 until array.length()).map { index -> ReminderSlot.fromJson(array.getJSONObject(index)) }
    }.getOrDefault(emptyList())
  }

  private fun cancelExisting(context: Context) {
    // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so only live alarms are
    // cancelled; both the alarm and the PendingIntent are cancelled.
    loadSlots(context).forEach { slot ->
      createSlotIntent(context, slot, PendingIntent.FLAG_NO_CREATE)?.let { intent ->
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(intent)
        intent.cancel()
      }
    }
  }

  @JvmStatic
  fun scheduleSlot(context: Context, slot: ReminderSlot) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val pendingIntent = requireNotNull(createSlotIntent(context, slot, PendingIntent.FLAG_UPDATE_CURRENT))
    val now = Calendar.getInstance()
    // Weekdays 1 to 6 map to Calendar MONDAY to SATURDAY and 7 maps to SUNDAY. A time not after
    // now moves ahead seven days: a Monday 09:00 slot set on Monday at 10:00 fires the next
    // Monday.
    val trigger = Calendar.getInstance().apply {
      set(Calendar.DAY_OF_WEEK, if (slot.weekday == 7) Calendar.SUNDAY else slot.weekday + 1)
      set(Calendar.HOUR_OF_DAY, slot.hour)
      set(Calendar.MINUTE, slot.minute)
      set(Calendar.SECOND, 0)
      set(Calendar.MILLISECOND, 0)
      if (!after(now)) add(Calendar.DAY_OF_YEAR, 7)
    }
    // The alarm is one-shot and may fire while the device is idle, which is why fireSlot re-arms
    // it after each firing.
    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger.timeInMillis, pendingIntent)
  }

  fun createSlotIntent(context: Context, slot: ReminderSlot, flags: Int): PendingIntent? {
    val intent = Intent(context, BeltaDexReminderReceiver::class.java).apply {
      action = ACTION_FIRE
      putExtra(EXTRA_SLOT, slot.toJson().toString())
    }
    // The request code is the id's hash masked to be non-negative, so the same slot id maps to the
    // same PendingIntent. FLAG_UPDATE_CURRENT then replaces its extras, and FLAG_NO_CREATE can
    // find it.
    return PendingIntent.getBroadcast(
      context,
      slot.id.hashCode() and Int.MAX_VALUE,
      intent,
      flags or PendingIntent.FLAG_IMMUTABLE,
    )
  }
}
