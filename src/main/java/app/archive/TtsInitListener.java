/*
 * Wraps the status in a DispatchTask tagged 22 and hands it to runOnUiThread, which runs it at
 * once when already on the UI thread and posts it otherwise.
 */
package app.archive;

import android.speech.tts.TextToSpeech;

import com.beltadex.beltadex.MainActivity;

import app.dispatch.DispatchTask;

// Forwards the text-to-speech init status to the UI thread.
public final class TtsInitListener implements TextToSpeech.OnInitListener {
  public final MainActivity activity;

  public TtsInitListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onInit(int status) {
    activity.runOnUiThread(new DispatchTask(activity, 22, status));
  }
}
