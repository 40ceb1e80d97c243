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

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * The kind picks which channel's methods this instance serves. Each branch answers the result
 * exactly once on every path.
 */
public final class ChannelHandler implements e6.n {
   public final int kind;
   public final MainActivity activity;

   public ChannelHandler(MainActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void e(e6.m_2 call, d6.h_2 result) throws PackageManager.NameNotFoundException {
      MainActivity activity = this.activity;
      switch (this.kind) {
      case 0: {
         if (!call.a.equals("shareText")) {
            result.b();
         } else {
            String rawText = (String) call.a("text");
            String text;
            if (rawText != null) {
               text = k7.l_2.S(rawText).toString();
            } else {
               text = null;
            }

            // Empty text and text longer than 4000 characters both give INVALID_SHARE_TEXT.
            if (text != null && text.length() != 0 && text.length() <= 4000) {
               try {
                  Intent intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", text);
                  String title = (String) call.a("title");
                  activity.startActivity(Intent.createChooser(intent, title == null ? "BeltaDex" : title));
                  result.d(Boolean.TRUE);
               } catch (Exception e) {
                  result.a("SHARE_UNAVAILABLE", "Share chooser is unavailable", null);
               }
            } else {
               result.a("INVALID_SHARE_TEXT", "Share text is invalid", null);
            }
         }
         return;
      }
      case 1: {
         ArrayList pendingRequests = activity.pendingSpeechRequests;
         String method = call.a;
         // Hash codes can collide, so each case still checks the exact name and breaks to the
         // fallback on a mismatch.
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
               ((SpeechRequest) request).result.d(Boolean.FALSE);
            }

            pendingRequests.clear();
            TextToSpeech textToSpeech = activity.textToSpeech;
            // stop() returns 0 (SUCCESS) on success. If no engine was ever created, the answer is
            // false.
            result.d(textToSpeech != null && textToSpeech.stop() == 0);
            return;
         case 109641682:
            if (!method.equals("speak")) {
               break;
            }

            String rawText = (String) call.a("text");
            String text;
            if (rawText != null) {
               text = k7.l_2.S(rawText).toString();
            } else {
               text = null;
            }

            if (text == null) {
               text = "";
            }

            if (text.length() == 0) {
               result.a("invalid_text", "Text to speak must not be empty.", null);
               return;
            }

            String rawLanguage = (String) call.a("languageCode");
            String languageCode = "en-US";
            if (rawLanguage != null) {
               String trimmedLanguage = k7.l_2.S(rawLanguage).toString();
               if (trimmedLanguage.length() > 0) {
                  languageCode = trimmedLanguage;
               }
            }

            // 1 is QUEUE_ADD and 0 is QUEUE_FLUSH. Any value other than "add", including a missing
            // one, flushes.
            int queueMode = Objects.equals(call.a("queueMode"), "add") ? 1 : 0;
            // In the ready and queued paths the result is not answered here. It travels with the
            // request and is answered when the request is spoken or stopped.
            SpeechRequest request = new SpeechRequest(text, languageCode, queueMode, result);
            // After release, requests are answered false instead of being queued for an engine
            // that will not start.
            if (activity.released) {
               result.d(Boolean.FALSE);
               return;
            }

            if (activity.ttsReady) {
               activity.speakRequest(request);
               return;
            }

            // The engine is not ready yet: queue the request and start it once.
            pendingRequests.add(request);
            // ttsStarted ensures only one engine is created, however many requests arrive before
            // initialization finishes.
            if (!activity.ttsStarted && !activity.ttsReady && !activity.released) {
               activity.ttsStarted = true;
               activity.textToSpeech = new TextToSpeech(activity.getApplicationContext(), new TtsInitListener(activity));
            }

            return;
         case 138912300:
            if (!method.equals("getCapabilities")) {
               break;
            }

            result.d(s6.q_2.L(new r6.c_2[]{
                  new r6.c_2("protocolVersion", 1),
                  new r6.c_2("platform", "android"),
                  new r6.c_2("implementation", "android.speech.tts.TextToSpeech"),
                  new r6.c_2("features", s6.e_2.L(new String[]{"speak", "stop", "queueFlush", "queueAdd"}))}));
            return;
         default:
            break;
         }

         result.b();
         return;
      }
      case 2: {
         String method = call.a;
         if (method.equals("pickAvatar")) {
            // The stored callback marks a pick in progress. It is cleared on launch failure so
            // later picks are not blocked forever.
            if (activity.avatarCallback != null) {
               result.a("picker_busy", "The image picker is already open.", null);
            } else {
               activity.avatarCallback = result;
               Intent intent;
               // API 33 and later use the system photo picker. Older versions fall back to the
               // document picker.
               if (Build.VERSION.SDK_INT >= 33) {
                  intent = new Intent("android.provider.action.PICK_IMAGES");
                  intent.setType("image/*");
               } else {
                  intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                  intent.addCategory("android.intent.category.OPENABLE");
                  intent.setType("image/*");
               }

               try {
                  // The code 7204 identifies this request when the activity result returns.
                  activity.startActivityForResult(intent, 7204);
               } catch (Throwable e) {
                  activity.avatarCallback = null;
                  String message = e.getMessage();
                  result.a("picker_unavailable",
                        message == null ? "The image picker is unavailable." : message, null);
               }
            }
         } else if (method.equals("finalizeAvatar")) {
            String rawPath = (String) call.a("path");
            String path;
            if (rawPath != null) {
               path = k7.l_2.S(rawPath).toString();
            } else {
               path = null;
            }

            if (path != null && path.length() != 0) {
               try {
                  result.d(activity.finalizeCroppedAvatar(path).getAbsolutePath());
               } catch (Throwable e) {
                  String message = e.getMessage();
                  result.a("avatar_finalize_failed",
                        message == null ? "The cropped profile image could not be finalized." : message, null);
               }
            } else {
               result.a("invalid_avatar_path", "The cropped profile image path is missing.", null);
            }
         } else {
            result.b();
         }
         return;
      }
      case 3: {
         if (call.a.equals("getNetworkClass")) {
            Object systemService = activity.getSystemService("connectivity");
            ConnectivityManager manager;
            if (systemService instanceof ConnectivityManager) {
               manager = (ConnectivityManager) systemService;
            } else {
               manager = null;
            }

            // "unknown" covers a missing manager, no active network, missing capabilities, and
            // other transports such as ethernet. Wi-Fi is checked first, so it wins when both
            // transports are present.
            String networkClass = "unknown";
            if (manager != null) {
               Network activeNetwork = manager.getActiveNetwork();
               if (activeNetwork != null) {
                  NetworkCapabilities capabilities = manager.getNetworkCapabilities(activeNetwork);
                  if (capabilities != null) {
                     if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        networkClass = "wifi";
                     } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        networkClass = "cellular";
                     }
                  }
               }
            }

            result.d(networkClass);
         } else {
            result.b();
         }
         return;
      }
      case 4: {
         String method = call.a;
         if (method.equals("openSubscriptions")) {
            try {
               Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions").buildUpon()
                     .appendQueryParameter("package", activity.getPackageName()).build();
               activity.startActivity(new Intent("android.intent.action.VIEW", uri));
               result.d(null);
            } catch (ActivityNotFoundException e) {
               result.a("store_unavailable", "No subscription manager is available.", null);
            }
         } else if (method.equals("openDownloadPage")) {
            String rawUrl = (String) call.a("url");
            String url;
            if (rawUrl != null) {
               url = k7.l_2.S(rawUrl).toString();
            } else {
               url = null;
            }

            // A null URL is parsed as an empty string, which has no scheme and ends as invalidUrl.
            Uri uri = null;
            try {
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

               // The scheme is lowercased, so "HTTPS" is accepted too.
               if (Objects.equals(lowerScheme, "https")) {
                  String host = uri.getHost();
                  if (host != null && host.length() != 0) {
                     try {
                        activity.startActivity(new Intent("android.intent.action.VIEW", uri));
                        result.d("opened");
                        return;
                     } catch (ActivityNotFoundException e) {
                        result.d("noBrowser");
                        return;
                     }
                  }
               }
            }

            // Every failed check falls through to here.
            result.d("invalidUrl");
         } else if (!method.equals("launchInstaller")) {
            result.b();
         } else {
            String path = (String) call.a("path");
            if (path != null && !k7.l_2.M(path)) {
               try {
                  File updateDir = new File(activity.getCacheDir(), "beltadex_updates").getCanonicalFile();
                  File apkFile = new File(path).getCanonicalFile();
                  // The trailing separator keeps a sibling directory that merely shares the
                  // prefix, such as "beltadex_updates2", from passing the check. Both paths are
                  // canonical, so ".." segments and links are resolved before comparing.
                  String updateDirPrefix = updateDir.getPath() + File.separator;
                  // Only an existing .apk file inside the update cache is accepted.
                  if (apkFile.isFile()) {
                     String apkPath = apkFile.getPath();
                     if (k7.l_2.Q(apkPath, updateDirPrefix)) {
                        String name = apkFile.getName();
                        if (k7.l_2.N(name.length() - 4, 0, 4, name, ".apk", true)) {
                           // From API 26 each app needs the unknown-sources permission. The user
                           // is sent to settings and the caller must call again after granting it.
                           if (Build.VERSION.SDK_INT >= 26
                                 && !activity.getPackageManager().canRequestPackageInstalls()) {
                              activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                    Uri.parse("package:" + activity.getPackageName())));
                              result.d("permissionRequired");
                              return;
                           }

                           // getUriForFile throws IllegalArgumentException when the file lies
                           // outside the provider's configured paths. That lands in the Throwable
                           // catch below.
                           Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", apkFile);
                           Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE");
                           intent.setData(uri);
                           // 268435456 is FLAG_ACTIVITY_NEW_TASK and 1 is
                           // FLAG_GRANT_READ_URI_PERMISSION. The installer needs the read grant to
                           // open the content URI.
                           intent.addFlags(268435456);
                           intent.addFlags(1);
                           activity.startActivity(intent);
                           result.d("opened");
                           return;
                        }
                     }
                  }

                  // Reached when the path is not a regular file, is outside the update cache, or
                  // lacks the .apk ending.
                  result.a("untrusted_path",
                        "Only verified APKs inside the BeltaDex update cache may be installed.", null);
               } catch (Throwable e) {
                  String message = e.getMessage();
                  result.a("installer_launch_failed",
                        message == null ? "Android could not open the package installer." : message, null);
               }
            } else {
               result.a("invalid_path", "The verified APK path is missing.", null);
            }
         }
         return;
      }
      case 5: {
         String method = call.a;
         if (method.equals("deviceFacts")) {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            int sdkInt = Build.VERSION.SDK_INT;
            // Before API 28 only the int versionCode exists; later versions return the long code.
            long versionCode = sdkInt >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
            String model = Build.MODEL;
            String manufacturer = Build.MANUFACTURER;
            String release = Build.VERSION.RELEASE;
            String versionName = packageInfo.versionName;
            result.d(s6.q_2.L(new r6.c_2[]{
                  new r6.c_2("platform", "android"),
                  new r6.c_2("model", model == null ? "" : model),
                  new r6.c_2("manufacturer", manufacturer == null ? "" : manufacturer),
                  new r6.c_2("osVersion", release == null ? "" : release),
                  new r6.c_2("sdkInt", sdkInt),
                  new r6.c_2("appVersionName", versionName != null ? versionName : ""),
                  new r6.c_2("appVersionCode", versionCode)}));
         } else if (method.equals("pickImages")) {
            Integer maximumCount = (Integer) call.a("maximumCount");
            int maxCount;
            if (maximumCount != null) {
               maxCount = maximumCount;
            } else {
               maxCount = 5;
            }

            // Accepts 1 to 5. A missing count defaults to 5; 0 or 6 is rejected.
            if (1 <= maxCount && maxCount < 6) {
               if (activity.multiImageCallback != null) {
                  result.a("picker_busy", "The tester image picker is already open.", null);
               } else {
                  activity.multiImageCallback = result;
                  activity.maxImageCount = maxCount;
                  try {
                     Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                     intent.addCategory("android.intent.category.OPENABLE");
                     intent.setType("image/*");
                     // The document picker does not cap the selection. The limit is kept in
                     // maxImageCount for when the result arrives.
                     intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", maxCount > 1);
                     intent.addFlags(1);
                     activity.startActivityForResult(intent, 7205);
                  } catch (Throwable e) {
                     activity.multiImageCallback = null;
                     result.a("picker_launch_failed", "Android could not open the image picker.", null);
                  }
               }
            } else {
               result.a("invalid_maximum_count", "Tester feedback accepts between 1 and 5 selected images.", null);
            }
         } else {
            result.b();
         }
         return;
      }
      default: {
         String method = call.a;
         if (method.equals("getInitialLink")) {
            // The launch intent's link is handed out only once.
            String link = activity.pendingLink;
            if (link == null) {
               if (activity.linkHandlerReady) {
                  link = null;
               } else {
                  link = MainActivity.extractBeltadexUrl(activity.getIntent());
               }
            }

            activity.linkHandlerReady = true;
            activity.pendingLink = null;
            result.d(link);
         } else if (method.equals("launchHandoffCallback")) {
            String rawPackageName = (String) call.a("packageName");
            String packageName;
            if (rawPackageName != null) {
               packageName = k7.l_2.S(rawPackageName).toString();
            } else {
               packageName = null;
            }

            String rawUri = (String) call.a("uri");
            String uriText;
            if (rawUri != null) {
               uriText = k7.l_2.S(rawUri).toString();
            } else {
               uriText = null;
            }

            if (packageName != null && packageName.length() != 0 && uriText != null && uriText.length() != 0) {
               try {
                  Uri uri = Uri.parse(uriText);
                  String scheme = uri.getScheme();
                  // A URI without a scheme is rejected before any launch.
                  if (scheme != null && !k7.l_2.M(scheme)) {
                     Intent intent = new Intent("android.intent.action.VIEW", uri);
                     // The view intent is limited to the given package. If that package cannot
                     // handle the URI, ActivityNotFoundException is caught below.
                     intent.setPackage(packageName);
                     activity.startActivity(intent);
                     result.d(null);
                  } else {
                     result.a("invalid_handoff_callback", "The callback URI is invalid.", null);
                  }
               } catch (ActivityNotFoundException e) {
                  String message = e.getMessage();
                  result.a("handoff_callback_unavailable",
                        message == null ? "The callback app is unavailable." : message, null);
               } catch (Exception e) {
                  String message = e.getMessage();
                  result.a("handoff_callback_failed",
                        message == null ? "The callback could not be opened." : message, null);
               }
            } else {
               result.a("invalid_handoff_callback", "The fixed callback target is missing.", null);
            }
         } else {
            result.b();
         }
         return;
      }
      }
   }
}
