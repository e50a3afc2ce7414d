/*
 * Compiles registered sources with the system javac through an InMemoryFileManager, so class files
 * never touch disk. Depending on the Output mode, each compiled class file is registered with the
 * in-memory loader, added to a collected output set, or both. Sources and processors accumulate
 * across calls until compile runs. Success clears the sources. Failure leaves them registered and
 * throws the exception that the forwarding listener built for this compilation. The shared
 * instance uses LOAD_AND_COLLECT, so all callers of getInstance share its sources, processors and
 * loader.
 */
package snitch.compiler;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.annotation.processing.Processor;
import javax.tools.DiagnosticCollector;
import javax.tools.DiagnosticListener;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.ToolProvider;

import snitch.utils.Pair;

public class SnitchCompiler implements InMemoryCompiler {
    public enum Output {
        LOAD, COLLECT, LOAD_AND_COLLECT
    }

    private static final SnitchCompiler instance = new SnitchCompiler(Output.LOAD_AND_COLLECT);

    private final JavaCompiler javac;
    private final InMemoryClassLoader cl;
    private final ForwardingDiagnosticListener dl;
    private final InMemoryFileManager fm;
    private final Set<JavaFileObject> sources;
    private final Set<Processor> processors;
    private Set<Pair<String, JavaFileObject>> outputs;

    public SnitchCompiler(Output output) {
        this.javac = ToolProvider.getSystemJavaCompiler();
        this.cl = new InMemoryClassLoader(ClassLoader.getSystemClassLoader());
        // The default secondary listener is a collector; compile(dl) can swap it for the length of
        // one call.
        this.dl = new ForwardingDiagnosticListener(new DiagnosticCollector<>());
        this.processors = new HashSet<>();
        this.sources = new HashSet<>();
        this.outputs = new HashSet<>();
        // The diagnostic listener is also given to the standard file manager, so its diagnostics
        // are forwarded and counted too.
        this.fm = new InMemoryFileManager(javac.getStandardFileManager(dl, null, null), initializeListener(output));
    }

    /**
     * The lambdas read the outputs field when they run, so after clearOutputFiles new class files
     * go into the new set.
     */
    private BiConsumer<String, JavaFileObject> initializeListener(Output output) {
        return switch (output) {
            case LOAD -> (classname, jfo) -> cl.addClass(classname, jfo);
            case COLLECT -> (classname, jfo) -> outputs.add(new Pair<>(classname, jfo));
            case LOAD_AND_COLLECT -> (classname, jfo) -> {
                cl.addClass(classname, jfo);
                outputs.add(new Pair<>(classname, jfo));
            };
        };
    }

    public static SnitchCompiler getInstance() {
        return instance;
    }

    @Override
    public ClassLoader getClassLoader() {
        return cl;
    }

    @Override
    public SnitchCompiler withProcessors(Processor... ps) {
        // A set, so a processor added twice is kept once, by equals.
        Collections.addAll(this.processors, ps);
        return this;
    }

    @Override
    public SnitchCompiler noProcessors() {
        this.processors.clear();
        return this;
    }

    @Override
    public SnitchCompiler clearSources() {
        this.sources.clear();
        return this;
    }

    @Override
    public SnitchCompiler addEtherealSource(JavaFileObject... sources) {
        this.sources.addAll(Arrays.asList(sources));
        return this;
    }

    @Override
    public SnitchCompiler addPhysicalSource(File... sources) {
        // The base manager turns disk files into file objects that javac reads from disk.
        for (JavaFileObject jfo : fm.getBaseFileManager().getJavaFileObjects(sources)) {
            this.sources.add(jfo);
        }
        return this;
    }

    @Override
    public SnitchCompiler compile() throws MalformedSourceException {
        // With no sources, the compiler is not invoked and the previous exception is kept.
        if (sources.isEmpty()) return this;
        boolean compiled;
        // Resetting before the task starts means a failure reports only this compilation's errors.
        dl.reset();

        // A null writer sends extra compiler output to System.err; options and class names for
        // annotation processing are not used.
        JavaCompiler.CompilationTask ct = javac.getTask(null, fm, dl, null, null, sources);
        ct.setProcessors(processors);

        try {
            compiled = ct.call();
        } catch (RuntimeException e) {
            Throwable cause = e.getCause();

            // unwrap plain RuntimeException wrappers, keep any more specific exception as is
            if (cause == null || !RuntimeException.class.equals(e.getClass())) {
                cause = e;
            }

            throw new CompilerException(cause);
        }

        if (!compiled) {
            throw this.dl.getException();
        } else {
            // Clearing sources on success stops the next compile from rebuilding them; the
            // collected outputs are left in place.
            return clearSources();
        }
    }

    @Override
    public SnitchCompiler compile(DiagnosticListener<JavaFileObject> dl) throws MalformedSourceException {
        // The previous listener is restored in finally, so it returns even when compilation
        // throws.
        DiagnosticListener<JavaFileObject> oldListener = this.dl.getListener();
        this.dl.setListener(dl);
        try {
            compile();
        } finally {
            this.dl.setListener(oldListener);
        }
        return this;
    }


    public Collection<Pair<String, JavaFileObject>> getOutputFiles() {
        // The live set is returned, so it grows with later compilations until clearOutputFiles.
        return this.outputs;
    }

    public void clearOutputFiles() {
        // The set is replaced rather than cleared, so a collection returned earlier keeps its
        // contents.
        this.outputs = new HashSet<>();
    }
}
