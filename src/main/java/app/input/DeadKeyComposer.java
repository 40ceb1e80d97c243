/*
 * Keeps one pending accent between calls. An accent key stores it, or merges it with one already
 * pending, and is itself returned unchanged. The next ordinary key is combined through
 * getDeadChar, and that clears the pending state.
 */
package app.input;

import android.view.KeyCharacterMap;

// Combines a pending dead key (combining accent) with the next typed character.
public final class DeadKeyComposer {
  public int pendingDeadKey;

  public DeadKeyComposer(int pendingDeadKey) {
    this.pendingDeadKey = pendingDeadKey;
  }

  public DeadKeyComposer() {
    pendingDeadKey = 0;
  }

  public Character compose(int keyCode) {
    char text = (char) keyCode;
    if ((keyCode & KeyCharacterMap.COMBINING_ACCENT) != 0) {
      int accentChar = keyCode & KeyCharacterMap.COMBINING_ACCENT_MASK;
      if (pendingDeadKey != 0) {
        // If the two accents have no combined form, getDeadChar returns 0 and the pending state
        // resets.
        pendingDeadKey = KeyCharacterMap.getDeadChar(pendingDeadKey, accentChar);
      } else {
        pendingDeadKey = accentChar;
      }
      return text;
    }
    if (pendingDeadKey != 0) {
      int combined = KeyCharacterMap.getDeadChar(pendingDeadKey, keyCode);
      // With no combined form, the key is returned as typed and the accent is dropped.
      if (combined > 0) text = (char) combined;
      pendingDeadKey = 0;
    }
    return text;
  }
}
