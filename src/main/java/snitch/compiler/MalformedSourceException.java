/*
 * Collects the error diagnostics of a compilation and uses them as its message. As a
 * DiagnosticListener it formats each ERROR as one numbered line; warnings and notes are dropped.
 * getMessage returns the collected text, so an exception with no errors has the message "\n".
 */
package snitch.compiler;

import java.io.PrintStream;
import java.util.Locale;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticListener;
import javax.tools.JavaFileObject;

public class MalformedSourceException extends Exception implements DiagnosticListener<JavaFileObject> {
    private static final long serialVersionUID = 0L;

    private final StringBuilder sb;
    private int errCount;


    public MalformedSourceException() {
        super();
        // The leading newline makes the first error start on its own line after the exception
        // header.
        this.sb = new StringBuilder().append('\n');
        this.errCount = 0;
    }

    @Override
    public void report(Diagnostic<? extends JavaFileObject> d) {
        switch(d.getKind()) {
            // Each error becomes one line: number, kind, source (or <no source>), line:column and
            // message in the root locale; only errors are counted.
            case ERROR -> sb.append(++errCount).append(": ")
                    .append(d.getKind()).append(' ')
                    .append(d.getSource() == null ? "<no source>" : d.getSource().getName()).append(" (")
                    .append(d.getLineNumber()).append(':').append(d.getColumnNumber()).append(") ")
                    .append(d.getMessage(Locale.ROOT)).append('\n');
            default -> { }
        }
    }

    @Override
    public void printStackTrace(PrintStream s) {
        super.printStackTrace(s);
    }

    @Override
    public String getMessage() {
        return sb.toString();
    }
}
