/*
 * Reads, writes, copies and removes files on disk. Every writer first creates the missing parent
 * folders of its target, so callers may name files in folders that do not exist yet. Reads load
 * the whole content into memory and decode it, with the platform default charset unless a charset
 * is named. Folder removal works depth first, and removeEmptyFolders climbs upward from a folder
 * towards a given root.
 */
package com.telmerex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * File helpers for the filesystem storage.
 */
public final class FileUtils {

    /**
     * Depends on the platform the JVM runs on.
     */
    public static final String FILE_SEPARATOR = File.separator;

    public static final String LINE_SEPARATOR = System.lineSeparator();

    /**
     * No instances: every member is static.
     */
    private FileUtils() {
    }

    /**
     * Copies the stream into the file, creating its folders; an existing file is only replaced when asked to.
     */
    public static void copy(InputStream input, File destination, boolean overwrite) throws IOException {
        // Existing folders are left as they are; if they cannot be made, the copy below fails with
        // its own exception.
        destination.getAbsoluteFile().getParentFile().mkdirs();
        if (overwrite) {
            Files.copy(input, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else if (!destination.exists()) {
            Files.copy(input, destination.toPath());
        }
    }

    public static void copy(File source, File destination, boolean overwrite) throws IOException {
        // The stream opened here is closed when the copy returns or throws; the other overload
        // does not close a stream it is given.
        try (InputStream input = new FileInputStream(source)) {
            copy(input, destination, overwrite);
        }
    }

    public static void copy(File source, File destination) throws IOException {
        copy(source, destination, true);
    }

    public static String readFile(Path path) throws IOException {
        return readFile(path.toFile());
    }

    /**
     * @throws java.io.FileNotFoundException when the file does not exist
     */
    public static String readFile(File file) throws IOException {
        // Uses the platform default charset, the same one writeFile(File, String) encodes with, so
        // text written by one reads back unchanged through the other.
        return readEncodedFile(file, Charset.defaultCharset().name());
    }

    public static String readFile(String fileName) throws IOException {
        return readFile(new File(fileName));
    }

    public static String readEncodedFile(File file, String charsetName) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            return readEncodedFile(input, charsetName);
        }
    }

    public static String readUTF8File(File file) throws IOException {
        return readEncodedFile(file, StandardCharsets.UTF_8.name());
    }

    public static String readEncodedFile(InputStream input, String charsetName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is read to its end before decoding, so an unknown charset name fails only
        // afterwards, with UnsupportedEncodingException.
        input.transferTo(bytes);
        return bytes.toString(charsetName);
    }

    public static void writeFile(File file, String content) throws IOException {
        writeFile(file, content.getBytes(Charset.defaultCharset()));
    }

    public static void writeFile(File file, byte[] content) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        // With no options, Files.write creates the file or truncates an existing one.
        Files.write(file.toPath(), content);
    }

    public static void writeUTF8File(File file, String content) throws IOException {
        writeFile(file, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the document as UTF-8 XML.
     */
    public static void writeDocument(Document document, File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        // Opening the stream creates or empties the file before any XML is produced.
        try (OutputStream output = new FileOutputStream(file)) {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(document), new StreamResult(output));
        } catch (TransformerException e) {
            // Transformer errors are wrapped so callers handle a single IOException type.
            throw new IOException("Unable to write XML to " + file, e);
        }
    }

    public static boolean removeFile(File file) {
        return file.delete();
    }

    /**
     * Removes the folder with all it holds.
     */
    public static void removeFolder(File folder) throws IOException {
        // listFiles gives null when the path is not a readable folder; then only the final
        // deletion runs, which also removes a plain file passed here.
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    removeFolder(child);
                } else {
                    // A file that cannot be deleted throws and ends the walk, leaving the rest in
                    // place.
                    Files.delete(child.toPath());
                }
            }
        }
        // Runs after the children are gone, because a folder must be empty to be deleted.
        Files.deleteIfExists(folder.toPath());
    }

    /**
     * Removes the folder and then each parent that is left empty, up to but not including the root.
     */
    public static void removeEmptyFolders(File root, File folder) {
        File current = folder;
        // File.equals compares paths as written, so root and folder must use the same form for the
        // loop to stop at root; e.g. root /a and folder /a/b/c delete c, then b, if each is empty,
        // and keep /a.
        while (current != null && !current.equals(root) && current.isDirectory()) {
            String[] children = current.list();
            // Stops at the first folder that is unreadable, still holds entries or cannot be
            // deleted, keeping it and everything above.
            if (children == null || children.length > 0 || !current.delete()) {
                return;
            }
            current = current.getParentFile();
        }
    }

    public static File getFileResource(String fileName) {
        return new File(fileName);
    }

    public static boolean isExistingFile(String fileName) {
        // Null, directories and missing paths all give false.
        return fileName != null && new File(fileName).isFile();
    }
}
