/*
 * Exercises SnitchCompiler end to end. Tests build sources in memory with BuildableSourceFile or
 * write them to a temporary directory, compile them, then load the results through the compiler's
 * class loader or read the collected class files. The helpers supplier and call cover the common
 * case: a class implementing IntSupplier that is compiled, then created by name and invoked. Other
 * tests fix the error message format, how a per-call diagnostic listener is swapped in and out,
 * how annotation processors are added, removed and reported when they throw, and which compiles
 * are skipped or refused.
 */
package snitch.compiler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.IntBinaryOperator;
import java.util.function.IntSupplier;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import snitch.compiler.SnitchCompiler.Output;
import snitch.utils.Pair;

class SnitchCompilerTest {
    /**
     * Generated classes share the test's package, so call can rebuild their full names from a
     * simple name.
     */
    private static final Package PKG = SnitchCompilerTest.class.getPackage();

    /**
     * JUnit injects a fresh temporary directory for each test.
     */
    @TempDir
    Path dir;

    /** A class that implements IntSupplier, whose getAsInt runs the given lines. */
    private static BuildableSourceFile supplier(String name, String... body) {
        BuildableSourceFile.MethodSourceCode m = new BuildableSourceFile(PKG, name, null, List.of(IntSupplier.class))
                .newMethod(Modifier.PUBLIC, null, "int", "getAsInt", List.of());
        for (String line : body) m.write(line);
        // The first finish closes getAsInt and returns the file, and the second finishes the file
        // itself.
        return m.finish().finish();
    }

    private static int call(ClassLoader cl, String name) throws Exception {
        // getConstructor() needs a public no-argument constructor on the loaded class.
        return ((IntSupplier) cl.loadClass(PKG.getName() + "." + name).getConstructor().newInstance()).getAsInt();
    }

    @Test
    void generatesCompilesAndLoadsAClass() throws Exception {
        // The third argument is the superclass; Thread has a public no-argument constructor, so
        // getConstructor() below still works.
        BuildableSourceFile file = new BuildableSourceFile(PKG, "Mixer", Thread.class, List.of(IntBinaryOperator.class));
        file.newMethod(Modifier.PUBLIC, null, "int", "applyAsInt", List.of(new Pair<>("int", "a"), new Pair<>("int", "b")))
                .write("return a * 10 + b;").finish();
        // Modifier flags are combined with a bitwise OR, and the type parameter list is passed as
        // source text.
        file.newMethod(Modifier.PUBLIC | Modifier.STATIC, "<T>", "T", "pick", List.of(new Pair<>("boolean", "first"), new Pair<>("T", "a"), new Pair<>("T", "b")))
                .write("return first ? a : b;").finish();
        file.finish();

        SnitchCompiler compiler = new SnitchCompiler(Output.LOAD).addEtherealSource(file).compile();
        Class<?> c = compiler.getClassLoader().loadClass(file.getCanonicalName());

        assertEquals(Thread.class, c.getSuperclass());
        // 4 * 10 + 2 = 42.
        assertEquals(42, ((IntBinaryOperator) c.getConstructor().newInstance()).applyAsInt(4, 2));
        // After erasure T is Object, so the method is looked up with Object.class. The receiver is
        // null because pick is static, and false selects b, which is "y".
        assertEquals("y", c.getMethod("pick", boolean.class, Object.class, Object.class).invoke(null, false, "x", "y"));
    }

    @Test
    void compilesSourceFilesFromDisk() throws Exception {
        File one = dir.resolve("One.java").toFile();
        File two = dir.resolve("Two.java").toFile();
        // The files sit flat in the temporary directory although they declare package disk. One
        // calls Two, so both must be given in the same compile for Two to resolve.
        Files.writeString(one.toPath(), "package disk; public class One implements java.util.function.IntSupplier {"
                + " public int getAsInt() { return Two.twice(21); } }");
        Files.writeString(two.toPath(), "package disk; public class Two { static int twice(int x) { return 2 * x; } }");

        SnitchCompiler compiler = new SnitchCompiler(Output.LOAD).addPhysicalSource(one, two).compile();

        ClassLoader cl = compiler.getClassLoader();
        assertEquals(42, ((IntSupplier) cl.loadClass("disk.One").getConstructor().newInstance()).getAsInt());
        assertEquals("disk.Two", cl.loadClass("disk.Two").getName());
    }

    @Test
    void collectsClassFilesAndKeepsThem() throws Exception {
        // COLLECT keeps each produced class file as a pair of class name and file object.
        SnitchCompiler compiler = new SnitchCompiler(Output.COLLECT).addEtherealSource(supplier("Kept", "return 1;")).compile();
        Collection<Pair<String, JavaFileObject>> taken = compiler.getOutputFiles();
        Pair<String, JavaFileObject> out = taken.iterator().next();
        assertEquals(1, taken.size());
        assertEquals(PKG.getName() + ".Kept", out.left());

        File f = dir.resolve("Kept.class").toFile();
        ((InMemoryFile) out.right()).writeToFile(f);
        byte[] written = Files.readAllBytes(f.toPath());
        assertArrayEquals(out.right().openInputStream().readAllBytes(), written);

        // Reading the written file back into a fresh class file and streaming it out must give the
        // same bytes.
        InMemoryFile back = InMemoryFile.InMemoryClassFile(out.left());
        back.readFromDisk(f);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        back.writeTo(read);
        assertArrayEquals(written, read.toByteArray());

        compiler.clearOutputFiles();
        assertTrue(compiler.getOutputFiles().isEmpty());
        // The collection taken earlier still holds its element, so a caller can keep it after the
        // compiler's list is cleared.
        assertEquals(1, taken.size());
    }

    @Test
    void reportsErrorsInTheSources() {
        // Each of the two body lines holds its own type error, so two diagnostics are expected.
        SnitchCompiler compiler = new SnitchCompiler(Output.LOAD).addEtherealSource(supplier("Bad", "String s = 1;", "return \"s\";"));
        String expected = "\n1: ERROR /snitch/compiler/Bad.java (6:12) incompatible types: int cannot be converted to java.lang.String\n"
                + "2: ERROR /snitch/compiler/Bad.java (7:8) incompatible types: java.lang.String cannot be converted to int\n";

        assertEquals(expected, assertThrows(MalformedSourceException.class, compiler::compile).getMessage());
        // The sources stay, so a retry fails the same way.
        assertEquals(expected, assertThrows(MalformedSourceException.class, compiler::compile).getMessage());

        DiagnosticCollector<JavaFileObject> listener = new DiagnosticCollector<>();
        // This call's diagnostics go to the caller's listener: one for each of the two errors.
        assertThrows(MalformedSourceException.class, () -> compiler.compile(listener));
        assertEquals(2, listener.getDiagnostics().size());
        // The earlier listener is back, so the caller's hears no more.
        assertThrows(MalformedSourceException.class, compiler::compile);
        assertEquals(2, listener.getDiagnostics().size());

        // An error with no source, such as a processor's message without an element, is listed too.
        compiler.clearSources().addEtherealSource(supplier("Fine", "return 1;")).withProcessors(new Generating(null) {
            @Override
            public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment round) {
                // The final round has processingOver true, so the error is printed once per
                // compile, in the earlier round.
                if (!round.processingOver()) processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "no element");
                return false;
            }
        });
        // A diagnostic with no source has no position, so both line and column are reported as -1.
        assertEquals("\n1: ERROR <no source> (-1:-1) no element\n", assertThrows(MalformedSourceException.class, compiler::compile).getMessage());
    }

    /** Writes one source through the Filer in its first round, or throws what it is given. */
    private static class Generating extends AbstractProcessor {
        /**
         * Null makes the processor generate Made; otherwise process throws this exception as it
         * is.
         */
        private final RuntimeException failure;
        /**
         * Counts calls to process; runsAnnotationProcessors reads it to check that a removed
         * processor is not run.
         */
        private int rounds;

        Generating(RuntimeException failure) {
            this.failure = failure;
        }

        @Override
        public Set<String> getSupportedAnnotationTypes() {
            // The "*" pattern makes process run in every round, even when no annotations are
            // present.
            return Set.of("*");
        }

        @Override
        public SourceVersion getSupportedSourceVersion() {
            return SourceVersion.latestSupported();
        }

        @Override
        public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment round) {
            if (failure != null) throw failure;
            // Only the first round writes Made: the Filer refuses to create the same file twice.
            // The new source triggers another round, in which it is compiled with the rest.
            if (rounds++ == 0) {
                try (Writer w = processingEnv.getFiler().createSourceFile(PKG.getName() + ".Made").openWriter()) {
                    w.write("package snitch.compiler; public class Made implements java.util.function.IntSupplier {"
                            + " public int getAsInt() { return 7; } }");
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            // Returning false leaves the annotations unclaimed for other processors.
            return false;
        }
    }

    @Test
    void runsAnnotationProcessors() throws Exception {
        Generating processor = new Generating(null);
        SnitchCompiler compiler = new SnitchCompiler(Output.LOAD).withProcessors(processor)
                .addEtherealSource(supplier("Annotated", "return 1;")).compile();
        // Made exists only because the processor wrote it during this compile, and its getAsInt
        // returns 7.
        assertEquals(7, call(compiler.getClassLoader(), "Made"));

        int rounds = processor.rounds;
        compiler.noProcessors().addEtherealSource(supplier("Plain", "return 2;")).compile();
        // After noProcessors the old processor is not called, so its round count stays the same.
        assertEquals(rounds, processor.rounds);

        IllegalStateException thrown = new IllegalStateException("processor failed");
        compiler.withProcessors(new Generating(thrown)).addEtherealSource(supplier("Failing", "return 3;"));
        // A processor's runtime exception surfaces as a CompilerException with the same exception
        // object as its cause, not as a MalformedSourceException.
        assertSame(thrown, assertThrows(CompilerException.class, compiler::compile).getCause());
    }

    @Test
    void servesTheBytecodeOfInMemoryClasses() throws Exception {
        // LOAD_AND_COLLECT makes the compiled class both loadable and listed among the output
        // files.
        SnitchCompiler compiler = new SnitchCompiler(Output.LOAD_AND_COLLECT).addEtherealSource(supplier("Read", "return 1;")).compile();
        ClassLoader cl = compiler.getClassLoader();

        // Resource names use slashes and a .class suffix. The loader serves the in-memory bytes,
        // which must match the collected file.
        try (InputStream in = cl.getResourceAsStream("snitch/compiler/Read.class")) {
            assertArrayEquals(compiler.getOutputFiles().iterator().next().right().openInputStream().readAllBytes(), in.readAllBytes());
        }
        try (InputStream in = cl.getResourceAsStream("java/lang/String.class")) {
            // Classes the compiler did not produce still resolve; 0xCAFEBABE is the magic number
            // at the start of every class file.
            assertEquals(0xCAFEBABE, ByteBuffer.wrap(in.readNBytes(4)).getInt());
        }
        // An unknown class resource yields null rather than an exception.
        assertNull(cl.getResourceAsStream("snitch/compiler/Missing.class"));
    }

    @Test
    void sharesOneCompilerThatLoadsAndCollects() throws Exception {
        // The instance is shared, and a compiler refuses a class name it already produced, so no
        // other test may compile Shared through it.
        SnitchCompiler shared = SnitchCompiler.getInstance();
        assertSame(shared, SnitchCompiler.getInstance());

        shared.addEtherealSource(supplier("Shared", "return 5;")).compile();
        assertEquals(5, call(shared.getClassLoader(), "Shared"));
        // anyMatch rather than a size check, since the shared instance may hold outputs from other
        // compiles.
        assertTrue(shared.getOutputFiles().stream().anyMatch(p -> p.left().equals(PKG.getName() + ".Shared")));
    }

    @Test
    void compileRules() throws Exception {
        SnitchCompiler compiler = new SnitchCompiler(Output.LOAD);
        // No sources: nothing runs.
        DiagnosticCollector<JavaFileObject> listener = new DiagnosticCollector<>();
        // With no sources nothing is compiled: the same compiler comes back and the listener hears
        // nothing.
        assertSame(compiler, compiler.compile(listener));
        assertTrue(listener.getDiagnostics().isEmpty());

        // A successful compile clears the sources, so compiling again produces nothing twice.
        compiler.addEtherealSource(supplier("Once", "return 1;")).compile();
        assertSame(compiler, compiler.compile());

        // A class name that this compiler already produced is refused.
        compiler.addEtherealSource(supplier("Once", "return 2;"));
        // The repeated name is refused with an IllegalArgumentException wrapped in a
        // CompilerException.
        Throwable cause = assertThrows(CompilerException.class, compiler::compile).getCause();
        assertInstanceOf(IllegalArgumentException.class, cause);
        assertEquals("Class file <snitch.compiler.Once> already defined.", cause.getMessage());
        // The first Once stays loaded and still returns 1.
        assertEquals(1, call(compiler.getClassLoader(), "Once"));
    }

    @Test
    void eachFailingCompileListsOnlyItsOwnErrors() {
        SnitchCompiler compiler = new SnitchCompiler(Output.LOAD).addEtherealSource(supplier("First", "return \"s\";"));
        assertThrows(MalformedSourceException.class, compiler::compile);

        // clearSources drops First, so the next message lists only Second's error, numbered from
        // 1.
        compiler.clearSources().addEtherealSource(supplier("Second", "return;"));
        String message = assertThrows(MalformedSourceException.class, compiler::compile).getMessage();
        // "return;" starts the body line, hence column 1.
        assertEquals("\n1: ERROR /snitch/compiler/Second.java (6:1) incompatible types: missing return value\n", message);

        // A processor with no declared types or version draws warnings before the error.
        compiler.withProcessors(new AbstractProcessor() {
            @Override
            public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment round) {
                return false;
            }
        });
        DiagnosticCollector<JavaFileObject> listener = new DiagnosticCollector<>();
        message = assertThrows(MalformedSourceException.class, () -> compiler.compile(listener)).getMessage();
        assertEquals(Diagnostic.Kind.WARNING, listener.getDiagnostics().get(0).getKind());
        // Diagnostic 0 is a warning, yet the message starts with error number 1, so warnings are
        // left out of the message.
        assertTrue(message.startsWith("\n1: ERROR /snitch/compiler/Second.java"), message);
    }
}
