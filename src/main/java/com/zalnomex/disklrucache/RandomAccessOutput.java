/*
 * Adapts a RandomAccessFile opened read-write to OutputStream, adding length and seek so a caller
 * can reposition before writing. Built with the no-argument constructor it holds no file, and
 * every method then does nothing, with length returning 0.
 */
package com.zalnomex.disklrucache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class RandomAccessOutput extends OutputStream {

    private RandomAccessFile randomAccessFile;

    public RandomAccessOutput() {
    }

    /**
     * Mode rw creates a missing file and keeps existing bytes, so writes overwrite in place rather
     * than truncating.
     */
    public RandomAccessOutput(File path) throws FileNotFoundException {
        randomAccessFile = new RandomAccessFile(path, "rw");
    }

    public long length() throws IOException {
        if (randomAccessFile != null) {
            return randomAccessFile.length();
        }
        return 0;
    }

    /**
     * Seeking past the end is allowed; the file grows only when bytes are written there.
     */
    public void seek(long position) throws IOException {
        if (randomAccessFile != null) {
            randomAccessFile.seek(position);
        }
    }

    @Override
    public void write(int oneByte) throws IOException {
        if (randomAccessFile != null) {
            randomAccessFile.write(oneByte);
        }
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        if (randomAccessFile != null) {
            randomAccessFile.write(buffer);
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        if (randomAccessFile != null) {
            randomAccessFile.write(buffer, offset, count);
        }
    }

    @Override
    public void flush() throws IOException {
        if (randomAccessFile != null) {
            // Flushing forces the file's contents to the storage device.
            randomAccessFile.getFD().sync();
        }
    }

    @Override
    public void close() throws IOException {
        if (randomAccessFile != null) {
            randomAccessFile.close();
        }
    }

}
