// Stand-in for the snitch.utils library: only the members that snitch.compiler calls.
package snitch.utils.exceptions;

/**
 * Thrown when a size no longer fits its type.
 */
public class ArithmeticOverflowException extends ArithmeticException {
    public ArithmeticOverflowException() {
        super();
    }
}
