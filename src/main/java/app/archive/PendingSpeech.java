/*
 * Immutable request holding text, a language code, an int queue mode and the channel Result to
 * answer when it is handled, with value-style equals, hashCode and toString.
 */
package app.archive;

import app.channel.Result;

public final class PendingSpeech {
    public final String text;
    public final String languageCode;
    public final int queueMode;
    public final Result result;

    public PendingSpeech(String text, String languageCode, int queueMode, Result result) {
      this.text = text;
      this.languageCode = languageCode;
      this.queueMode = queueMode;
      this.result = result;
    }

    public final boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (!(other instanceof PendingSpeech)) {
        return false;
      }
      PendingSpeech pendingSpeech = (PendingSpeech) other;
      // Fields are dereferenced directly, so a null text, languageCode or result throws
      // NullPointerException here and in hashCode.
      if (!this.text.equals(pendingSpeech.text)) {
        return false;
      }
      if (!this.languageCode.equals(pendingSpeech.languageCode)) {
        return false;
      }
      if (this.queueMode != pendingSpeech.queueMode) {
        return false;
      }
      // Two requests with identical text, language and mode are equal only when their Result
      // objects are equal by Result.equals.
      return this.result.equals(pendingSpeech.result);
    }

    public final int hashCode() {
      // Folds the four fields in declaration order with multiply-by-31 steps, using the same
      // fields equals compares.
      return (((((this.text.hashCode() * 31) + this.languageCode.hashCode()) * 31) + Integer.hashCode(this.queueMode)) * 31) + this.result.hashCode();
    }

    public final String toString() {
      return "PendingSpeech(text=" + this.text + ", languageCode=" + this.languageCode + ", queueMode=" + this.queueMode + ", result=" + this.result + ")";
    }
  }
