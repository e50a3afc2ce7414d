/*
 * Shows the round trip of the in-memory compiler. A class implementing IntBinaryOperator is
 * generated, compiled, loaded by its canonical name and called, and then the same compiler is
 * given a source with a type error so that the MalformedSourceException it throws can be printed.
 */
package example;

import java.lang.reflect.Modifier;
import java.util.List;
import java.util.function.IntBinaryOperator;

import snitch.compiler.BuildableSourceFile;
import snitch.compiler.MalformedSourceException;
import snitch.compiler.SnitchCompiler;
import snitch.utils.Pair;

/**
 * Generates a class in memory, compiles, loads and calls it, then shows how a source with a mistake
 * is reported.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        BuildableSourceFile file = new BuildableSourceFile(Example.class.getPackage(), "Hypotenuse", null, List.of(IntBinaryOperator.class));
        // The first finish ends the method and returns the file, and the second finishes the file.
        file.newMethod(Modifier.PUBLIC, null, "int", "applyAsInt", List.of(new Pair<>("int", "a"), new Pair<>("int", "b")))
                .write("return (int) Math.round(Math.sqrt(a * a + b * b));")
                .finish()
                .finish();

        SnitchCompiler compiler = new SnitchCompiler(SnitchCompiler.Output.LOAD).addEtherealSource(file).compile();
        IntBinaryOperator hypotenuse = (IntBinaryOperator) compiler.getClassLoader()
                .loadClass(file.getCanonicalName()).getConstructor().newInstance();
        // sqrt(3*3 + 4*4) = sqrt(25) = 5, and (5, 12) gives sqrt(169) = 13. Math.round returns a
        // long, hence the cast to int in the generated body.
        System.out.println("applyAsInt(3, 4) = " + hypotenuse.applyAsInt(3, 4));
        System.out.println("applyAsInt(5, 12) = " + hypotenuse.applyAsInt(5, 12));

        BuildableSourceFile bad = new BuildableSourceFile(Example.class.getPackage(), "Broken", null, null);
        bad.newMethod(Modifier.PUBLIC, null, "int", "value", null).write("return \"one\";").finish().finish();
        try {
            // Returning a String from a method declared int is a type error, so this compile
            // throws instead of loading Broken.
            compiler.addEtherealSource(bad).compile();
        } catch (MalformedSourceException e) {
            // The message puts a newline before each numbered error, so the errors land on their
            // own lines after the colon.
            System.out.print("Broken does not compile:" + e.getMessage());
        }
    }
}
