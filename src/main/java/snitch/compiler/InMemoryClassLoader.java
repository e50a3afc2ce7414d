/*
 * Defines classes from compiled class files held in memory and serves their bytes as resources.
 * addClass only registers a file by binary name. The class is defined lazily on its first lookup,
 * and the file then moves from the pending map to the defined map together with its Class.
 * loadClass consults the defined map and findClass before the parent, so an in-memory class
 * shadows a parent class with the same name. Names with no in-memory file are passed to the parent
 * loader.
 */
package snitch.compiler;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.tools.JavaFileObject;

import org.jetbrains.annotations.Nullable;

import snitch.utils.Pair;

public class InMemoryClassLoader extends ClassLoader {
    private final HashMap<String, JavaFileObject> unloadedFiles;
    private final HashMap<String, Pair<Class<?>, JavaFileObject>> classFiles;

    public InMemoryClassLoader(ClassLoader parent) {
        super(parent);
        unloadedFiles = new HashMap<>();
        classFiles = new HashMap<>();
    }

    public InMemoryClassLoader addClass(String name, JavaFileObject classFile) {
        // Registering a name that is already defined has no effect on lookups, because the defined
        // map is checked first.
        unloadedFiles.put(name, classFile);
        return this;
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        return loadClass(name, false);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Pair<Class<?>, JavaFileObject> p = classFiles.get(name);
        // Not parent-first: unknown names reach the parent only through findClass.
        Class<?> c = p==null ? findClass(name) : p.left();
        if (resolve) resolveClass(c);
        return c;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        if (classFiles.containsKey(name))
            return classFiles.get(name).left();

        if (!unloadedFiles.containsKey(name)) return super.getParent().loadClass(name);

        try {
            // Removing the pending entry before defining means defineClass runs at most once per
            // name.
            JavaFileObject classFile = unloadedFiles.remove(name);
            byte[] bytes = classFile.openInputStream().readAllBytes();
            Pair<Class<?>, JavaFileObject> res = new Pair<>(defineClass(name, bytes, 0, bytes.length), classFile);
            classFiles.put(name, res);
            return res.left();
        } catch (IOException e) {
            // A read failure is rethrown unchecked, since findClass may only declare
            // ClassNotFoundException.
            throw new IllegalStateException(e);
        }
    }

    @Override
    @Nullable
    public InputStream getResourceAsStream(String name) {
        String extension = JavaFileObject.Kind.CLASS.extension;

        if (name.endsWith(extension)) {
            String fileName = name.substring(0, name.length() - extension.length());
            // A resource such as "pkg/Foo.class" is mapped to the class name "pkg.Foo".
            String className = fileName.replace('/', '.');

            try {
                findClass(className);
                // For names without an in-memory file the defined map has no entry, so the lookup
                // falls through to the default resource search.
                Pair<Class<?>, JavaFileObject> p = classFiles.get(className);
                if (p != null) return p.right().openInputStream();
            } catch (ClassNotFoundException e) {
                // not an in-memory class, fall back to the default lookup
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        return super.getResourceAsStream(name);
    }
}
