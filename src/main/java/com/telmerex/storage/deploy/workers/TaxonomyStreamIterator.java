/*
 * Reads Java-serialized objects one by one from a file as a single-pass iterator. The file is
 * opened lazily on the first hasNext. Each hasNext reads the next object and caches it, and next
 * only returns that cached object. A missing file, a null object, end of file or a read error each
 * end the iteration and close the streams.
 */
package com.telmerex.storage.deploy.workers;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaxonomyStreamIterator<T> implements Iterator<T>, Iterable<T> {

    private static final Logger LOG = LoggerFactory.getLogger(TaxonomyStreamIterator.class);
    private File streamSource;
    private boolean closed = false;
    private ObjectInputStream objectIn;
    private FileInputStream input;
    private BufferedInputStream bufferInputStream;
    /**
     * Object read by the last hasNext, which next returns unchanged. Call hasNext exactly once
     * before each next, because a second hasNext call skips an item.
     */
    private Object next;

    public TaxonomyStreamIterator(File streamSource) {
        this.streamSource = streamSource;
    }

    /**
     * Returns true when the stream is open, whether newly or already. A missing file marks the
     * iterator closed. An open error returns false but leaves closed unset, so a later hasNext
     * tries to open the file again.
     */
    private boolean initializeStream() {
        if (objectIn == null && streamSource.exists()) {
            try {
                input = new FileInputStream(streamSource);
                bufferInputStream = new BufferedInputStream(input);
                objectIn = new ObjectInputStream(bufferInputStream);
                return true;
            } catch (IOException e) {
                LOG.error("Unable to open stream", e);
                return false;
            }
        } else if (!streamSource.exists()) {
            closed = true;
            return false;
        }
        return true;
    }

    @Override
    public boolean hasNext() {
        if (!closed) {
            try {
                if (!initializeStream()) {
                    return false;
                }
                next = objectIn.readObject();
                // A null object in the stream acts as an end marker.
                if (next == null) {
                    close();
                    return false;
                } else {
                    return true;
                }
            } catch (EOFException e) {
                LOG.debug("Reached end of file in stream: {}", streamSource);
                close();
                return false;
            } catch (IOException | ClassNotFoundException e) {
                LOG.error("Unable to read next item in taxonomy stream", e);
                close();
                return false;
            }

        }
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T next() {
        // Nothing is read here. Because of erasure the cast is unchecked, so a wrong type only
        // fails where the caller uses the value.
        return (T) next;
    }

    /**
     * Does nothing.
     */
    @Override
    public void remove() {

    }

    /**
     * Closes the streams from outer to inner. closed is set only when every close succeeds, so
     * after an IOException a later close tries again.
     */
    protected void close() {
        if (!closed) {
            try {
                // Streams may be only partly opened if opening failed.
                if (objectIn != null) {
                    objectIn.close();
                }
                if (bufferInputStream != null) {
                    bufferInputStream.close();
                }
                if (input != null) {
                    input.close();
                }
                objectIn = null;
                bufferInputStream = null;
                input = null;
                closed = true;
            } catch (IOException e) {
                LOG.error("", e);
            }

        }
    }

    /**
     * Returns itself, so the iterable can be looped over only once.
     */
    @Override
    public Iterator<T> iterator() {
        return this;
    }

}
