/*
 * Holds a line separator that is a single line feed on every platform.
 */
package atola.Common;

public final class CommonConstants
{
    public static final String NEW_LINE = "\n";
}
