/*
 * Reads Java-serialized objects one at a time from a file, and acts as its own Iterable so it can
 * feed a for-each loop. The stream is opened on the first hasNext call. Each hasNext reads the
 * next object into a field and next only returns that field, so hasNext must come before every
 * next. The iterator closes its three streams on a null object, end of file or a read error, and a
 * missing file yields no elements.
 */
package com.telmerex.storage.deploy.workers;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaxonomyStreamIterator<T> implements Iterator<T>, Iterable<T> {

    private static final Logger log = LoggerFactory.getLogger(TaxonomyStreamIterator.class);
    private File streamSource;
    /**
     * Once this is true, hasNext returns false without touching the file.
     */
    private boolean closed = false;
    private ObjectInputStream objectIn;
    private FileInputStream input;
    private BufferedInputStream bufferInputStream;

    /**
     * Holds the object read by the most recent hasNext call.
     */
    private Object next;

    public TaxonomyStreamIterator(File streamSource) {
        this.streamSource = streamSource;
    }

    /**
     * Returns true when the stream is already open or has just been opened; on an open failure
     * closed stays false, so a later hasNext tries to open the file again.
     */
    private boolean initializeStream() {
        if (objectIn == null && streamSource.exists()) {
            try {
                input = new FileInputStream(streamSource);
                bufferInputStream = new BufferedInputStream(input);
                objectIn = new ObjectInputStream(bufferInputStream);
                return true;
            } catch (FileNotFoundException e) {
                log.error("Unable to open stream", e);
            } catch (IOException e) {
                log.error("Unable to open stream", e);
            }

            return false;
        }
        else if (!streamSource.exists()) {
            closed = true;
            return false;
        }
        return true;
    }

    public boolean hasNext() {
        if(closed) return false;
        try {
            if (!initializeStream()) return false;

            this.next = objectIn.readObject();

            // A null object is treated as the end of the stream.
            if (this.next == null) {
                close();
                return false;
            } else {
                return true;
            }
        } catch (EOFException e) {
            log.debug("Reached end of file in stream: {}", streamSource);
            close();
            return false;
        } catch (IOException e) {
            log.error("Unable to read next item in taxonomy stream", e);
            close();
            return false;
        } catch (ClassNotFoundException e) {
            log.error("Unable to read next item in taxonomy stream", e);
            close();
            return false;
        }
    }

    /**
     * The unchecked cast returns the same object on repeated calls unless hasNext has been called
     * in between.
     */
    public T next() {
        return (T) this.next;
    }

    /**
     * If any close throws, the fields are kept and closed stays false.
     */
    protected void close() {
        if (!closed) {
            try {
                objectIn.close();
                bufferInputStream.close();
                input.close();
                objectIn = null;
                bufferInputStream = null;
                input = null;
                closed = true;
            } catch (IOException e) {
                log.error("", e);
            }
        }
    }

    public void remove() { }

    /**
     * Returns this, so a second loop continues from the current position rather than starting
     * again.
     */
    public Iterator<T> iterator() {
        return this;
    }

    
}
