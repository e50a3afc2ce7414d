/*
 * Unchecked wrapper for failures raised by the compiler itself.
 */
package snitch.compiler;

public class CompilerException extends RuntimeException {
    public CompilerException(Throwable cause) {
        super(cause);
    }
}
