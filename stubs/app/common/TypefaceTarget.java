// Stand-in for a type of AndroidX core (font loading) that only merged library code of app.dispatch.DispatchTask uses; the app's jobs never reach it.
package app.common;

import android.graphics.Typeface;

public interface TypefaceTarget {
    void onTypefaceLoaded(Typeface typeface);
}
