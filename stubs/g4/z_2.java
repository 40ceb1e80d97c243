// Stand-in for a type of a library settings type that only merged library code of app.input.SettingsRecord uses; the app's jobs never reach it.
package g4;

public class z_2 {
}
