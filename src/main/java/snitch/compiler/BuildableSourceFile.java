/*
 * Builds the Java source text of one public class directly into an in-memory source file. The
 * constructor writes the package line, the class header with any extends and implements clauses,
 * and the opening brace. newMethod hands out a MethodSourceCode that collects body lines; its
 * finish appends the whole method to this file's writer. The outer finish then appends the closing
 * brace and closes the writer. Call order matters: PrintWriter buffers text, so the bytes can be
 * read as source only after the outer finish, and a method finished after that is dropped by the
 * closed writer without an exception.
 */
package snitch.compiler;

import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;

import javax.tools.JavaFileObject;

import snitch.utils.Pair;

public class BuildableSourceFile extends InMemoryFile {
    private final PrintWriter source;
    private final String canonicalName;

    public BuildableSourceFile(Package p, String simpleName, Class<?> superClass, Collection<Class<?>> interfaces) {
        super(p.getName()+"."+simpleName, JavaFileObject.Kind.SOURCE);
        this.canonicalName = p.getName()+"."+simpleName;
        this.source = new PrintWriter(openOutputStream());
        source.append("package ").append(p.getName()).append(';').append("\n\n");
        source.append("public class ").append(simpleName).append(' ');
        // A null superclass leaves out the extends clause, so the class extends Object.
        if (superClass != null) source.append("extends ").append(superClass.getCanonicalName()).append(' ');
        if (interfaces!=null && !interfaces.isEmpty()) {
            source.append("implements ");
            Iterator<Class<?>> ii = interfaces.iterator();
            while (ii.hasNext()) {
                source.append(ii.next().getCanonicalName());
                // The separator goes only between names, e.g. Runnable and Cloneable give
                // "implements java.lang.Runnable, java.lang.Cloneable".
                if (ii.hasNext()) { source.append(", "); }
            }
        }
        source.append("{\n\n");
    }

    /**
     * Nothing is written yet; the method text reaches the file only when its finish is called, so
     * methods appear in the order they are finished.
     */
    public MethodSourceCode newMethod(int mods, String generic, String returnType, String name, Collection<Pair<String, String>> params) {
        return new MethodSourceCode(mods, generic, returnType, name, params);
    }

    public BuildableSourceFile finish() {
        source.append('}');
        source.flush();
        source.close();
        return this;
    }

    public String getCanonicalName() {
        return this.canonicalName;
    }

    public class MethodSourceCode {
        private final int modifiers;
        private final String generic;
        private final String returnType;
        private final String name;
        private final Collection<Pair<String, String>> params;
        private final StringBuilder body;

        public MethodSourceCode(int modifiers, String generic, String returnType, String name, Collection<Pair<String, String>> params) {
            this.modifiers = modifiers;
            this.generic = generic;
            this.returnType = returnType;
            this.name = name;
            this.params = params;
            this.body = new StringBuilder();
        }

        public MethodSourceCode write(String code) {
            body.append(code).append('\n');
            return this;
        }

        public BuildableSourceFile finish() {
            StringBuilder m = new StringBuilder();
            // The decoded modifiers already end with a space, so PUBLIC|STATIC yields "public
            // static  " with a harmless double space.
            m.append(decodeModifiers(modifiers)).append(' ');
            if (generic!=null && !generic.isEmpty()) m.append(generic).append(' ');
            m.append(returnType).append(' ');
            m.append(name).append('(');
            if (params != null && !params.isEmpty()) {
                for (Pair<String, String> p: params) {
                    m.append(p.left()).append(' ').append(p.right()).append(", ");
                }
                // Each pair is written as "left right, ", so ("int","x") and ("String","s") give
                // "int x, String s, " and deleting the last two characters leaves "int x, String
                // s".
                m.delete(m.length()-2, m.length());
            }
            m.append(") {\n");
            // Each body line already ends in a newline, added by write.
            m.append(body);
            m.append("}\n\n");

            BuildableSourceFile.this.source.append(m);

            return BuildableSourceFile.this;
        }

        private String decodeModifiers(int m) {
            StringBuilder sb = new StringBuilder();

            // At most one access keyword is emitted, with public winning over private and
            // protected; flags not tested below produce no keyword.
            if (Modifier.isPublic(m)) sb.append("public ");
            else if (Modifier.isPrivate(m)) sb.append("private ");
            else if (Modifier.isProtected(m)) sb.append("protected ");

            if (Modifier.isStatic(m)) sb.append("static ");
            if (Modifier.isAbstract(m)) sb.append("abstract ");
            if (Modifier.isFinal(m)) sb.append("final ");
            if (Modifier.isNative(m)) sb.append("native ");
            if (Modifier.isSynchronized(m)) sb.append("synchronized ");

            return sb.toString();
        }
    }
}
