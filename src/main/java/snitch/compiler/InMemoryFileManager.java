/*
 * Wraps the standard file manager so that javac writes its output files into memory. Each output
 * request for a source or class file creates a new InMemoryFile, stored by class name, and class
 * files are also passed to an optional listener. Input requests look in these maps first and go to
 * the wrapped manager otherwise. A second output for the same class name throws
 * IllegalArgumentException, since nothing in this class removes entries.
 */
package snitch.compiler;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;

import snitch.utils.constants.Protocols;

public class InMemoryFileManager extends ForwardingJavaFileManager<StandardJavaFileManager> {
    private static final String EXISTING_SOURCE_MSG_F = "Source file <%s> already defined.";
    private static final String EXISTING_CLASS_MSG_F = "Class file <%s> already defined.";

    /**
     * Keyed by class name only; the location argument does not affect which entry is used.
     */
    private final Map<String, JavaFileObject> sourceFiles;
    private final Map<String, JavaFileObject> classFiles;
    private final BiConsumer<String, JavaFileObject> listener;

    public InMemoryFileManager(StandardJavaFileManager fileManager, BiConsumer<String, JavaFileObject> outputFileListener) {
        super(fileManager);
        this.sourceFiles = new HashMap<>();
        this.classFiles = new HashMap<>();
        this.listener = outputFileListener;
    }

    public InMemoryFileManager(StandardJavaFileManager fileManager) {
        this(fileManager, null);
    }

    public static URI uriOf(String fileName, JavaFileObject.Kind kind) {
        return switch (kind) {
            // Source names become paths, e.g. "a.b.C" becomes "a/b/C.java" before the protocol is
            // applied, while class names are passed on unchanged.
            case SOURCE -> URI.create(Protocols.URIStringProtocol(fileName.replace('.', '/') + kind.extension));
            case CLASS -> URI.create(Protocols.URIBytesProtocol(fileName));
            default -> throw new IllegalArgumentException();
        };
    }

    @Override
    public JavaFileObject getJavaFileForOutput(JavaFileManager.Location location, String className, JavaFileObject.Kind kind, FileObject sibling) throws IOException {
        JavaFileObject result;

        switch (kind) {
            case SOURCE -> {
                result = new InMemoryFile(className, kind);
                // putIfAbsent returns the earlier file when the name is taken, so only the first
                // registration for a name succeeds.
                if (this.sourceFiles.putIfAbsent(className, result) != null) {
                    throw new IllegalArgumentException(String.format(EXISTING_SOURCE_MSG_F, className));
                }
            }
            case CLASS -> {
                result = new InMemoryFile(className, kind);
                if (this.classFiles.putIfAbsent(className, result) != null) {
                    throw new IllegalArgumentException(String.format(EXISTING_CLASS_MSG_F, className));
                }
                // The listener receives the file while it is still empty; javac writes the bytes
                // afterwards, so consumers must read the content only after compilation ends.
                if (this.listener!=null) listener.accept(className, result);
            }
            default -> result = null;
        }

        // Other kinds get null here and are delegated to the wrapped manager.
        return result!=null ? result : super.getJavaFileForOutput(location, className, kind, sibling);
    }

    @Override
    public JavaFileObject getJavaFileForInput(JavaFileManager.Location location, String className, JavaFileObject.Kind kind) throws IOException {
        JavaFileObject result;
        switch(kind) {
            case SOURCE -> result = this.sourceFiles.get(className);
            case CLASS -> result = this.classFiles.get(className);
            default -> result = null;
        }
        // Names not produced in memory are resolved by the wrapped manager.
        return result!=null ? result : super.getJavaFileForInput(location, className, kind);
    }

    public StandardJavaFileManager getBaseFileManager() {
        return this.fileManager;
    }
}
