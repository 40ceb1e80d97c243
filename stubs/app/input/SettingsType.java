// Stand-in for a library settings type that only merged library code of app.input.SettingsRecord uses; the app's jobs never reach it.
package app.input;

public class SettingsType {
}
