package splash;

/** The type of MainActivity's splash screen field, which nothing sets. */
public final class SplashScreenHolder {
}
