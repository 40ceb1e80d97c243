/*
 * Removes the splash screen view as soon as its exit callback fires, running no exit animation.
 */
package app.archive;

import android.window.SplashScreen;
import android.window.SplashScreenView;

public final class SplashExitListener implements SplashScreen.OnExitAnimationListener {
   @Override
   public final void onSplashScreenExit(SplashScreenView splashView) {
      splashView.remove();
   }
}
