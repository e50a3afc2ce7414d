/*
 * Fluent contract of an in-memory Java compiler: register annotation processors and sources, then
 * compile, which throws MalformedSourceException on failure. getClassLoader gives access to the
 * compiled classes.
 */
package snitch.compiler;

import java.io.File;

import javax.annotation.processing.Processor;
import javax.tools.DiagnosticListener;
import javax.tools.JavaFileObject;

public interface InMemoryCompiler {
    ClassLoader getClassLoader();

    InMemoryCompiler withProcessors(Processor... processors);

    InMemoryCompiler noProcessors();

    InMemoryCompiler clearSources();

    InMemoryCompiler addEtherealSource(JavaFileObject... sources);

    InMemoryCompiler addPhysicalSource(File... sources);

    InMemoryCompiler compile() throws MalformedSourceException;

    InMemoryCompiler compile(DiagnosticListener<JavaFileObject> dl) throws MalformedSourceException;
}
