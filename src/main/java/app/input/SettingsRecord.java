/*
 * Immutable bag of nine values describing one settings entry, set in a single constructor call
 * with no checks, so any reference field may be null and order is kept as given.
 */
package app.input;

public final class SettingsRecord {
    public final String name;
    public final String value;
    public final String key;
    public final String label;
    public final SettingsType type;
    public final String description;
    public final String tag;
    public final String hint;
    public final int order;

    public SettingsRecord(
        String name,
        String value,
        String key,
        String label,
        SettingsType type,
        String description,
        String tag,
        String hint,
        int order) {
      this.name = name;
      this.value = value;
      this.key = key;
      this.label = label;
      this.type = type;
      this.description = description;
      this.tag = tag;
      this.hint = hint;
      this.order = order;
    }
  }
