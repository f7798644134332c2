package keys;

public abstract class PrefixKeys {
  private static final String PREFIX = "DRARADEX_";

  public static String withPrefix(String key) {
    // Keys already prefixed pass through unchanged: FOO and DRARADEX_FOO both give DRARADEX_FOO.
    return !key.startsWith(PREFIX) ? String.format(PREFIX + "%1s", key) : key;
  }
}
