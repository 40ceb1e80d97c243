// Stand-in for a type of the Flutter engine's input handling that only merged library code of app.input.TouchEvent uses; the app's jobs never reach it.
package app.input;

public class TouchTarget {
}
