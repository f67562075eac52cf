package com.telmerex.storage.filesystem;

import com.telmerex.concurrent.FileLockManager;
import com.telmerex.util.xml.DOMWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public final class FileUtils {

    private static final Logger LOG = LoggerFactory.getLogger(FileUtils.class);

    private FileUtils() {
    }

    /**
     * Retrieves the file resource specified
     *
     * If the resource is not found on the system class path, the path is used as a plain file path.
     *
     * @param relativePath the resource location
     * @return the file for the resource
     */
    public static File getFileResource(String relativePath) {
        URL fileURL = ClassLoader.getSystemResource(relativePath);
        if (fileURL == null) {
            return new File(relativePath);
        } else {
            try {
                return new File(
                        URLDecoder.decode(fileURL.getFile(),
                        StandardCharsets.UTF_8.name()));
            } catch (UnsupportedEncodingException e) {
               throw new RuntimeException(StandardCharsets.UTF_8.name() + " is not supported", e);
            }
        }
    }

    /**
     * Copies the specified source file to a destination file.
     * Nothing is copied if the source does not exist.
     *
     * @param source the source
     * @param destination the destination
     */
    public static void copy(Path source, Path destination) throws IOException {
        if (!Files.exists(source)) {
            return;
        }
        LOG.debug("Copying [{}] to [{}]", source.toAbsolutePath(), destination.toAbsolutePath());
        long lock = FileLockManager.getInstance().lock(destination.toFile());
        try {
            Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            FileLockManager.getInstance().unlock(destination.toFile(), lock);
        }
    }

    /**
     * Copies the specified source input-stream to a destination file.
     * If the source input-stream cannot be closed a resource leak can occur.
     *
     * @param input the source
     * @param destination the destination
     */
    public static void copy(InputStream input, Path destination) throws IOException {
        long lock = FileLockManager.getInstance().lock(destination.toFile());
        try {
            Files.copy(input, destination, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            FileLockManager.getInstance().unlock(destination.toFile(), lock);

            // Files.copy does not close the input stream, so close it here.
            input.close();
        }
    }

    /**
     * Recursively removes all empty directories below and including the specified root path.
     * Directories that still contain files are kept.
     *
     * @param rootPath the root path from which removal of empty subdirectories should start
     * @return true if the tree was processed without errors (or the root does not exist), false otherwise.
     */
    public static boolean removeEmptySubFolders(Path rootPath) {
        if(Files.notExists(rootPath)) {
            return true;
        }
        if(!Files.isDirectory(rootPath)) {
            return false;
        }
        try {
            Files.walkFileTree(rootPath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // Files are left untouched
                    return FileVisitResult.SKIP_SUBTREE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    if(exc != null) {
                        throw exc;
                    }
                    long lock = FileLockManager.getInstance().lock(dir.toFile());
                    try {
                        boolean removed = Files.deleteIfExists(dir);
                        LOG.trace("result = {}", removed);
                    } catch(DirectoryNotEmptyException e) {
                        LOG.trace("Directory {} is not empty", dir);
                    } finally {
                        FileLockManager.getInstance().unlock(dir.toFile(), lock);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
            return true;
        } catch (IOException e) {
            LOG.warn("An error removing empty directories within " + rootPath, e);
            return false;
        }
    }

    /**
     * Reads the entire contents of the specified file into a String
     *
     * @param path the file
     * @return contents
     */
    public static String readFile(Path path) throws IOException {
        // Read all text from the file and build a single String with it
        long lock = FileLockManager.getInstance().lock(path.toFile());
        try {
            byte[] result = Files.readAllBytes(path);
            return new String(result, 0, result.length);
        } finally {
            FileLockManager.getInstance().unlock(path.toFile(), lock);
        }
    }

    /**
     * Reads the stream with the given charset into a String, joining the lines without separators.
     * The input stream is closed afterwards.
     *
     * @param input the stream
     * @param charsetName the charset of the stream
     * @return contents
     */
    public static String readEncodedFile(final InputStream input, String charsetName) throws IOException  {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, charsetName))) {
            return reader.lines().collect(Collectors.joining("\n"));
        } finally {
            input.close();
        }
    }

    /**
     * Writes the data as bytes into the specified file.
     *
     * The underlying directories are always created.
     *
     * @param path the file
     * @param data the data
     */
    public static void writeBytes(Path path, byte[] data) throws IOException {
        Files.createDirectories(path.getParent());
        Files.write(
                path,
                data,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Writes a document into the specified file, creating the file if it does not exists.
     *
     * @param document the document
     * @param file the file
     */
    public static void writeDocument(Document document, File file) throws IOException {
        Files.createDirectories(file.toPath().getParent());
        long lock = FileLockManager.getInstance().lock(file);
        try (OutputStream fos = Files.newOutputStream(file.toPath())) {
            DOMWriter writer = new DOMWriter();
            writer.setOutput(fos, StandardCharsets.UTF_8.name());
            writer.setCanonical(false);
            writer.write(document);
        } finally {
            FileLockManager.getInstance().unlock(file, lock);
        }
    }

    /**
     * Removes the specified file.
     *
     * @param file  the file
     * @param doLocking whether the file should be locked
     */
    public static void removeFile(final File file, boolean doLocking) {
        if (doLocking) {
            long lock = FileLockManager.getInstance().lock(file);
            try {
                LOG.trace("RemovingFile {}.", file);
                file.delete();
            } finally {
                FileLockManager.getInstance().unlock(file, lock);
            }
        } else {
            file.delete();
        }
    }

    /**
     * Check whether the specified directories exists and otherwise create them including any required parent directories.
     *
     * @param path the directory path
     * @throws IOException if something goes wrong
     */
    public static void ensurePathExists(final Path path) throws IOException {
        Objects.nonNull(path);
        if(!Files.exists(path)) {
            Files.createDirectories(path);
        }
    }
}
