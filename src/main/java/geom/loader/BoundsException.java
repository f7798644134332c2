/*
 * Unchecked exception for loader failures, carrying either a fixed bounds message or a wrapped
 * cause.
 */
package geom.loader;

@SuppressWarnings({"WeakerAccess", "SameReturnValue"})
public final class BoundsException extends RuntimeException {
    public BoundsException() {
        super("bbox exceeds primary cache");
    }

    public BoundsException(Exception ex) {
        super(ex);
    }
}
