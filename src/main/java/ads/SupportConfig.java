package ads;

/**
 * The configuration handed to the api support class. It carries no settings.
 */
public final class SupportConfig {
}
