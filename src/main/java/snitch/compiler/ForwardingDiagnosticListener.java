package snitch.compiler;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticListener;
import javax.tools.JavaFileObject;

/**
 * Feeds every diagnostic both to a swappable listener and to an exception that accumulates the
 * errors of the current compilation.
 */
public class ForwardingDiagnosticListener implements DiagnosticListener<JavaFileObject> {
    private MalformedSourceException exception;
    private DiagnosticListener<JavaFileObject> dl;

    public ForwardingDiagnosticListener(DiagnosticListener<JavaFileObject> dl) {
        this.dl = dl;
        this.exception = new MalformedSourceException();
    }

    /**
     * Starts a new exception, so it holds only the errors of the compilation that follows.
     */
    public void reset() {
        this.exception = new MalformedSourceException();
    }

    public DiagnosticListener<JavaFileObject> getListener() {
        return dl;
    }

    public void setListener(DiagnosticListener<JavaFileObject> dl) {
        this.dl = dl;
    }

    @Override
    public void report(Diagnostic<? extends JavaFileObject> diagnostic) {
        // The exception records first so it holds the diagnostic even if the delegate throws.
        this.exception.report(diagnostic);
        this.dl.report(diagnostic);
    }

    public MalformedSourceException getException() {
        return exception;
    }
}
