/*
 * Serializable pair of two public, mutable strings.
 */
package app.location3;

import java.io.Serializable;

public final class StringPair implements Serializable {

    public String first;
    public String second;
}
