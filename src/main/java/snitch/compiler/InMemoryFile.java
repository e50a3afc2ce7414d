/*
 * Holds a file's content in a growable byte array and exposes it as a JavaFileObject. Output
 * streams append bytes under the file's lock and double the array when it is full. Each input
 * stream reads from offset zero up to the current size, so it also sees bytes written after it was
 * opened. The content can also be replaced from a stream or disk file and copied out to one.
 */
package snitch.compiler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;

import snitch.utils.exceptions.ArithmeticOverflowException;

public class InMemoryFile extends SimpleJavaFileObject {
    private static final int DEFAULT_CAPACITY = 1024;
    private static final float GROWTH_FACTOR = 2.0f;

    private class MemoryInputStream extends InputStream {
        /**
         * Each input stream keeps its own offset, so several readers can read the same content
         * independently.
         */
        private int off;

        public MemoryInputStream() {
            this.off = 0;
        }

        @Override
        public int read() {
            // Masking with 0xFF returns 0 to 255, so a stored byte of -1 is not mistaken for end
            // of stream.
            if (off>= InMemoryFile.this.size) return -1;
            else return InMemoryFile.this.b[off++]&0xFF;
        }

        @Override
        public int available() {
            return InMemoryFile.this.size-off;
        }
    }

    private class MemoryOutputStream extends OutputStream {
        @Override
        public void write(int b) {
            synchronized (InMemoryFile.this) {
                // The buffer grows only when it is completely full, just before the byte is
                // stored.
                if (size == InMemoryFile.this.b.length) InMemoryFile.this.resize();
                InMemoryFile.this.b[size++] = (byte)(b&0xFF);
            }
        }
    }

    public static InMemoryFile InMemoryClassFile(String name) {
        return new InMemoryFile(name, JavaFileObject.Kind.CLASS);
    }

    private byte[] b;
    private int size;

    public InMemoryFile(String name, Kind kind) {
        // The URI comes from InMemoryFileManager.uriOf, which throws IllegalArgumentException for
        // kinds other than SOURCE and CLASS.
        super(InMemoryFileManager.uriOf(name, kind), kind);
        this.b = new byte[DEFAULT_CAPACITY];
        this.size = 0;
    }

    @Override
    public InputStream openInputStream() {
        return new MemoryInputStream();
    }

    @Override
    public OutputStream openOutputStream() {
        return new MemoryOutputStream();
    }

    @Override
    public CharSequence getCharContent(boolean ignoreEncodingErrors) throws IOException {
        // The bytes are decoded with the platform default charset.
        return new String(openInputStream().readAllBytes());
    }

    @Override
    public String toString() {
        return uri.toString();
    }

    private synchronized void resize() {
        // Doubling, e.g. 1024 to 2048, and an empty buffer starts at the default capacity; past the
        // int range the cast clamps to Integer.MAX_VALUE, which still passes this check for large
        // buffers.
        int newCap = b.length == 0 ? DEFAULT_CAPACITY : (int)(b.length*GROWTH_FACTOR);
        if (newCap<b.length) throw new ArithmeticOverflowException();
        byte[] nb = new byte[newCap];
        // Only the old array length is copied, which covers every stored byte since size never
        // exceeds it.
        System.arraycopy(b, 0, nb, 0, b.length);
        b = nb;
    }

    public void writeToFile(File f) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(f)) {
            this.writeTo(fos);
        }
    }

    public void writeTo(OutputStream os) throws IOException {
        // Only the first size bytes are written, not the spare capacity.
        os.write(b, 0, size);
    }

    public void readFrom(InputStream is) throws IOException {
        // The array is replaced by one exactly as long as the content, so the next write resizes;
        // an empty stream gives a zero-length array, which resize grows to the default capacity.
        this.b = is.readAllBytes();
        this.size = b.length;
    }

    public void readFromDisk(File f) throws IOException {
        try (FileInputStream fis = new FileInputStream(f)) {
            this.readFrom(fis);
        }
    }
}
