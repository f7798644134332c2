package ads;

/**
 * Common methods for working with arrays
 */
public abstract class ArrayUtils {

    public static final int[] VALUES = new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    /**
     * length must lie in 0..10: 0 returns an empty array, above 10 arraycopy throws
     * IndexOutOfBoundsException, below 0 the allocation throws NegativeArraySizeException.
     */
    public static int[] copyOfPrefix(int length) {
        final int[] newValues = new int[length];
        System.arraycopy(VALUES, 0, newValues, 0, length);
        return newValues;
    }

    public static int decrement(int input) {
        // zero is treated as a null value
        if (input == 0) {
            throw new NullPointerException();
        }
        return --input;
    }

}
