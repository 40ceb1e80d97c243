/*
 * Routes platform channel method calls to Android activity features, and the kind number given to
 * the constructor chooses which family of methods an instance answers: text sharing,
 * text-to-speech, avatar picking, network class, store and update links, device facts with
 * multi-image picking, or deep links with callback handoff. Each branch reads and trims its
 * arguments, checks them, then starts an activity, reads system state or updates fields on the
 * MainActivity, and answers through the Result with success, error or notImplemented. Picker
 * branches keep the Result in an activity field. Speech requests wait in the activity's pending
 * list until its engine is ready.
 */
package app.archive;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import androidx.core.content.FileProvider;

import com.beltadex.beltadex.MainActivity;

import app.channel.Result;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import messaging.MethodCall;
import messaging.MethodCallHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * One instance serves one channel, because kind is fixed at construction and every call on that
 * instance goes through the same branch of the switch.
 */
public final class ActivityCallHandler implements MethodCallHandler {
   public final int kind;
   public final MainActivity activity;

   public ActivityCallHandler(MainActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   /**
    * Declares NameNotFoundException because the deviceFacts branch looks up this app's own package
    * info and does not catch the failure.
    */
   @Override
   public final void onMethodCall(MethodCall call, Result result) throws PackageManager.NameNotFoundException {
      MainActivity activity = this.activity;
      switch (this.kind) {
      case 0: {
         if (!call.method.equals("shareText")) {
            result.notImplemented();
         } else {
            String rawText = (String) call.argument("text");
            String text;
            if (rawText != null) {
               text = StringsKt.trim(rawText).toString();
            } else {
               text = null;
            }

            // Text is trimmed before the check, so whitespace-only text counts as empty. After
            // trimming it must be 1 to 4000 characters; for example, 4001 characters gives
            // INVALID_SHARE_TEXT.
            if (text != null && text.length() != 0 && text.length() <= 4000) {
               try {
                  Intent intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", text);
                  String title = (String) call.argument("title");
                  // A missing title falls back to a fixed default chooser title. Any exception
                  // from starting the chooser becomes SHARE_UNAVAILABLE instead of leaving the
                  // handler.
                  activity.startActivity(Intent.createChooser(intent, title == null ? "BeltaDex" : title));
                  result.success(Boolean.TRUE);
               } catch (Exception e) {
                  result.error("SHARE_UNAVAILABLE", "Share chooser is unavailable", null);
               }
            } else {
               result.error("INVALID_SHARE_TEXT", "Share text is invalid", null);
            }
         }
         return;
      }
      case 1: {
         ArrayList pendingRequests = activity.pendingSpeechRequests;
         String method = call.method;
         // The switch jumps on the hash of the method name, and each case then confirms the name
         // with equals, since different strings can share a hash.
         switch (method.hashCode()) {
         case 3540994:
            if (!method.equals("stop")) {
               break;
            }

            // Every queued request is answered with false before the queue is dropped.
            int size = pendingRequests.size();
            int index = 0;
            while (index < size) {
               Object request = pendingRequests.get(index);
               index++;
               ((PendingSpeech) request).result.success(Boolean.FALSE);
            }

            // Clearing after the replies removes the answered requests from the shared queue.
            pendingRequests.clear();
            TextToSpeech textToSpeech = activity.textToSpeech;
            // Reports true only when an engine exists and its stop() returns 0. With no engine
            // created yet, the answer is false.
            result.success(textToSpeech != null && textToSpeech.stop() == 0);
            return;
         case 109641682:
            if (!method.equals("speak")) {
               break;
            }

            String rawText = (String) call.argument("text");
            String text;
            if (rawText != null) {
               text = StringsKt.trim(rawText).toString();
            } else {
               text = null;
            }

            // A missing text argument becomes empty and is rejected just below with the same error
            // as blank text.
            if (text == null) {
               text = "";
            }

            if (text.length() == 0) {
               result.error("invalid_text", "Text to speak must not be empty.", null);
               return;
            }

            String rawLanguage = (String) call.argument("languageCode");
            // The language defaults to en-US when the argument is absent or blank after trimming.
            String languageCode = "en-US";
            if (rawLanguage != null) {
               String trimmedLanguage = StringsKt.trim(rawLanguage).toString();
               if (trimmedLanguage.length() > 0) {
                  languageCode = trimmedLanguage;
               }
            }

            // Only the exact string add selects mode 1; anything else, including a missing
            // argument, gives 0.
            int queueMode = Objects.equals(call.argument("queueMode"), "add") ? 1 : 0;
            // The Result is kept inside the request, so this branch itself sends no reply when the
            // request is spoken or queued.
            PendingSpeech request = new PendingSpeech(text, languageCode, queueMode, result);
            // After release no engine is used: the caller gets false at once and nothing is
            // queued.
            if (activity.released) {
               result.success(Boolean.FALSE);
               return;
            }

            if (activity.ttsReady) {
               activity.speak(request);
               return;
            }

            // The engine is not ready yet: queue the request and start it once.
            pendingRequests.add(request);
            // The ttsStarted flag makes engine creation happen once, so later speak calls made
            // before readiness only join the queue.
            if (!activity.ttsStarted && !activity.ttsReady && !activity.released) {
               activity.ttsStarted = true;
               // The engine is built on the application context, and its TtsInitListener holds the
               // activity whose queue now contains this request.
               activity.textToSpeech = new TextToSpeech(activity.getApplicationContext(), new TtsInitListener(activity));
            }

            return;
         case 138912300:
            if (!method.equals("getCapabilities")) {
               break;
            }

            // Answers with a fixed map of protocol version and features, reading no engine state,
            // so it works even before the engine has started.
            result.success(MapsKt.mapOf(new Pair[]{
                  new Pair("protocolVersion", 1),
                  new Pair("platform", "android"),
                  new Pair("implementation", "android.speech.tts.TextToSpeech"),
                  new Pair("features", CollectionsKt.listOf(new String[]{"speak", "stop", "queueFlush", "queueAdd"}))}));
            return;
         default:
            break;
         }

         // Reached both by unknown names and by names whose hash matches a case but whose equals
         // check fails.
         result.notImplemented();
         return;
      }
      case 2: {
         String method = call.method;
         if (method.equals("pickAvatar")) {
            // Only one avatar pick may be outstanding; a stored callback means an earlier pick is
            // still open.
            if (activity.avatarCallback != null) {
               result.error("picker_busy", "The image picker is already open.", null);
            } else {
               activity.avatarCallback = result;
               Intent intent;
               // API 33 and up use the system photo picker action, while older versions use the
               // document picker limited to openable images.
               if (Build.VERSION.SDK_INT >= 33) {
                  intent = new Intent("android.provider.action.PICK_IMAGES");
                  intent.setType("image/*");
               } else {
                  intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                  intent.addCategory("android.intent.category.OPENABLE");
                  intent.setType("image/*");
               }

               try {
                  // 7204 is the request code identifying this avatar pick when its result comes
                  // back to the activity.
                  activity.startActivityForResult(intent, 7204);
               } catch (Throwable e) {
                  // The callback is cleared on launch failure so the busy check above does not
                  // block every later pick.
                  activity.avatarCallback = null;
                  String message = e.getMessage();
                  result.error("picker_unavailable",
                        message == null ? "The image picker is unavailable." : message, null);
               }
            }
         } else if (method.equals("finalizeAvatar")) {
            String rawPath = (String) call.argument("path");
            String path;
            if (rawPath != null) {
               path = StringsKt.trim(rawPath).toString();
            } else {
               path = null;
            }

            // The trimmed path must be non-empty. The file returned by finalizeAvatar is reported
            // by its absolute path, and any throwable becomes avatar_finalize_failed with its own
            // message when it has one.
            if (path != null && path.length() != 0) {
               try {
                  result.success(activity.finalizeAvatar(path).getAbsolutePath());
               } catch (Throwable e) {
                  String message = e.getMessage();
                  result.error("avatar_finalize_failed",
                        message == null ? "The cropped profile image could not be finalized." : message, null);
               }
            } else {
               result.error("invalid_avatar_path", "The cropped profile image path is missing.", null);
            }
         } else {
            result.notImplemented();
         }
         return;
      }
      case 3: {
         if (call.method.equals("getNetworkClass")) {
            // A missing service or one of another type yields null, which leaves the answer as
            // unknown.
            Object systemService = activity.getSystemService("connectivity");
            ConnectivityManager manager;
            if (systemService instanceof ConnectivityManager) {
               manager = (ConnectivityManager) systemService;
            } else {
               manager = null;
            }

            String networkClass = "unknown";
            if (manager != null) {
               Network activeNetwork = manager.getActiveNetwork();
               if (activeNetwork != null) {
                  NetworkCapabilities capabilities = manager.getNetworkCapabilities(activeNetwork);
                  if (capabilities != null) {
                     // Wi-Fi is checked first, so a network with both transports reports wifi. Any
                     // other transport, or no capabilities, stays unknown.
                     if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        networkClass = "wifi";
                     } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        networkClass = "cellular";
                     }
                  }
               }
            }

            result.success(networkClass);
         } else {
            result.notImplemented();
         }
         return;
      }
      case 4: {
         String method = call.method;
         if (method.equals("openSubscriptions")) {
            try {
               // Opens the Play Store subscription page filtered to this app's package. Only a
               // missing handler is caught, and it is reported as store_unavailable.
               Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions").buildUpon()
                     .appendQueryParameter("package", activity.getPackageName()).build();
               activity.startActivity(new Intent("android.intent.action.VIEW", uri));
               result.success(null);
            } catch (ActivityNotFoundException e) {
               result.error("store_unavailable", "No subscription manager is available.", null);
            }
         } else if (method.equals("openDownloadPage")) {
            String rawUrl = (String) call.argument("url");
            String url;
            if (rawUrl != null) {
               url = StringsKt.trim(rawUrl).toString();
            } else {
               url = null;
            }

            Uri uri = null;
            try {
               // A null url is parsed as an empty string, which has no scheme and so ends as
               // invalidUrl.
               uri = Uri.parse(url != null ? url : "");
            } catch (Exception e) {
               // An unparsable URL is reported as invalid below.
            }

            // Only https links with a host are handed to the browser.
            if (uri != null) {
               String scheme = uri.getScheme();
               String lowerScheme;
               if (scheme != null) {
                  lowerScheme = scheme.toLowerCase(Locale.ROOT);
               } else {
                  lowerScheme = null;
               }

               if (Objects.equals(lowerScheme, "https")) {
                  String host = uri.getHost();
                  if (host != null && host.length() != 0) {
                     try {
                        activity.startActivity(new Intent("android.intent.action.VIEW", uri));
                        // All outcomes here are success strings rather than errors: opened,
                        // noBrowser or invalidUrl.
                        result.success("opened");
                        return;
                     } catch (ActivityNotFoundException e) {
                        result.success("noBrowser");
                        return;
                     }
                  }
               }
            }

            result.success("invalidUrl");
         } else if (!method.equals("launchInstaller")) {
            result.notImplemented();
         } else {
            String path = (String) call.argument("path");
            // The path is only checked for blankness, not trimmed, before canonicalization.
            if (path != null && !StringsKt.isBlank(path)) {
               try {
                  // getCanonicalFile can throw an IOException, which the catch below reports as
                  // installer_launch_failed.
                  File updateDir = new File(activity.getCacheDir(), "beltadex_updates").getCanonicalFile();
                  File apkFile = new File(path).getCanonicalFile();
                  // The trailing separator keeps a sibling directory that merely shares the
                  // prefix, such as "beltadex_updates2", from passing the check. Both paths are
                  // canonical, so ".." segments and links are resolved before comparing.
                  String updateDirPrefix = updateDir.getPath() + File.separator;
                  // Only an existing .apk file inside the update cache is accepted.
                  if (apkFile.isFile()) {
                     String apkPath = apkFile.getPath();
                     // Passing false makes the prefix comparison case-sensitive.
                     if (StringsKt.startsWith(apkPath, updateDirPrefix, false)) {
                        String name = apkFile.getName();
                        // Compares the last four characters with .apk ignoring case, so App.APK
                        // passes. A name shorter than four characters gives a negative offset, and
                        // regionMatches then returns false.
                        if (StringsKt.regionMatches(name, name.length() - 4, ".apk", 0, 4, true)) {
                           // On API 26 and up, when installs from this app are not allowed, the
                           // settings screen for this package opens instead and the caller gets
                           // permissionRequired.
                           if (Build.VERSION.SDK_INT >= 26
                                 && !activity.getPackageManager().canRequestPackageInstalls()) {
                              activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                    Uri.parse("package:" + activity.getPackageName())));
                              result.success("permissionRequired");
                              return;
                           }

                           // The file is exposed through a FileProvider whose authority is the
                           // package name plus .updates. getUriForFile throws if the file lies
                           // outside that provider's configured paths.
                           Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", apkFile);
                           Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE");
                           intent.setData(uri);
                           intent.addFlags(268435456);
                           intent.addFlags(1);
                           activity.startActivity(intent);
                           result.success("opened");
                           return;
                        }
                     }
                  }

                  // Reached when the file is missing, lies outside the cache or lacks the
                  // extension.
                  result.error("untrusted_path",
                        "Only verified APKs inside the BeltaDex update cache may be installed.", null);
               } catch (Throwable e) {
                  String message = e.getMessage();
                  result.error("installer_launch_failed",
                        message == null ? "Android could not open the package installer." : message, null);
               }
            } else {
               result.error("invalid_path", "The verified APK path is missing.", null);
            }
         }
         return;
      }
      case 5: {
         String method = call.method;
         if (method.equals("deviceFacts")) {
            // A failed lookup throws NameNotFoundException out of the handler, as declared on
            // onMethodCall.
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            int sdkInt = Build.VERSION.SDK_INT;
            // API 28 and up read the long version code, and older versions widen the int field.
            long versionCode = sdkInt >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
            String model = Build.MODEL;
            String manufacturer = Build.MANUFACTURER;
            String release = Build.VERSION.RELEASE;
            String versionName = packageInfo.versionName;
            // Null build and version strings become empty strings, so the map holds no null
            // values.
            result.success(MapsKt.mapOf(new Pair[]{
                  new Pair("platform", "android"),
                  new Pair("model", model == null ? "" : model),
                  new Pair("manufacturer", manufacturer == null ? "" : manufacturer),
                  new Pair("osVersion", release == null ? "" : release),
                  new Pair("sdkInt", sdkInt),
                  new Pair("appVersionName", versionName != null ? versionName : ""),
                  new Pair("appVersionCode", versionCode)}));
         } else if (method.equals("pickImages")) {
            Integer maximumCount = (Integer) call.argument("maximumCount");
            int maxCount;
            // The count defaults to 5 when absent and must lie from 1 to 5. For example, 0 or 6
            // gives invalid_maximum_count.
            if (maximumCount != null) {
               maxCount = maximumCount;
            } else {
               maxCount = 5;
            }

            if (1 <= maxCount && maxCount < 6) {
               if (activity.multiImageCallback != null) {
                  result.error("picker_busy", "The tester image picker is already open.", null);
               } else {
                  activity.multiImageCallback = result;
                  // The limit is stored on the activity alongside the callback.
                  activity.maxImageCount = maxCount;
                  try {
                     Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                     intent.addCategory("android.intent.category.OPENABLE");
                     intent.setType("image/*");
                     // Multiple selection is requested only when more than one image is allowed.
                     intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", maxCount > 1);
                     intent.addFlags(1);
                     // 7205 is the request code that separates this pick from the avatar pick's
                     // 7204.
                     activity.startActivityForResult(intent, 7205);
                  } catch (Throwable e) {
                     // Clearing the callback on failure keeps the busy check from rejecting later
                     // picks.
                     activity.multiImageCallback = null;
                     result.error("picker_launch_failed", "Android could not open the image picker.", null);
                  }
               }
            } else {
               result.error("invalid_maximum_count", "Tester feedback accepts between 1 and 5 selected images.", null);
            }
         } else {
            result.notImplemented();
         }
         return;
      }
      default: {
         String method = call.method;
         if (method.equals("getInitialLink")) {
            // The launch intent's link is handed out only once.
            String link = activity.pendingLink;
            // A pending link wins. Without one, the launch intent is read only while
            // linkHandlerReady is false, so later calls get null unless pendingLink has been set
            // again.
            if (link == null) {
               if (activity.linkHandlerReady) {
                  link = null;
               } else {
                  link = MainActivity.extractDeepLink(activity.getIntent());
               }
            }

            // The flag is set after reading so the first call still reaches the intent. Clearing
            // pendingLink stops the same link from being returned twice.
            activity.linkHandlerReady = true;
            activity.pendingLink = null;
            result.success(link);
         } else if (method.equals("launchHandoffCallback")) {
            String rawPackageName = (String) call.argument("packageName");
            String packageName;
            if (rawPackageName != null) {
               packageName = StringsKt.trim(rawPackageName).toString();
            } else {
               packageName = null;
            }

            String rawUri = (String) call.argument("uri");
            String uriText;
            if (rawUri != null) {
               uriText = StringsKt.trim(rawUri).toString();
            } else {
               uriText = null;
            }

            // Both the package name and the URI must be non-empty after trimming.
            if (packageName != null && packageName.length() != 0 && uriText != null && uriText.length() != 0) {
               try {
                  Uri uri = Uri.parse(uriText);
                  String scheme = uri.getScheme();
                  // A URI without a scheme, such as plain text, is rejected; any non-blank scheme
                  // is accepted.
                  if (scheme != null && !StringsKt.isBlank(scheme)) {
                     Intent intent = new Intent("android.intent.action.VIEW", uri);
                     // setPackage limits the view intent to the named app, so a missing app raises
                     // ActivityNotFoundException, which is answered as
                     // handoff_callback_unavailable.
                     intent.setPackage(packageName);
                     activity.startActivity(intent);
                     result.success(null);
                  } else {
                     result.error("invalid_handoff_callback", "The callback URI is invalid.", null);
                  }
               } catch (ActivityNotFoundException e) {
                  String message = e.getMessage();
                  result.error("handoff_callback_unavailable",
                        message == null ? "The callback app is unavailable." : message, null);
               } catch (Exception e) {
                  String message = e.getMessage();
                  // Any other exception, for instance from parsing or starting the activity,
                  // becomes handoff_callback_failed.
                  result.error("handoff_callback_failed",
                        message == null ? "The callback could not be opened." : message, null);
               }
            } else {
               result.error("invalid_handoff_callback", "The fixed callback target is missing.", null);
            }
         } else {
            result.notImplemented();
         }
         return;
      }
      }
   }
}
