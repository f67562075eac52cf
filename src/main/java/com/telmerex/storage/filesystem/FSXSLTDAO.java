/*
 * Stores XSLT content as UTF-8 files named by id with an ".xslt" extension in an "xslt" folder
 * under each publication's storage location. Writes and deletes go through the base class with a
 * relative path. Reads resolve the absolute file and build an XSLTContent carrying the namespace,
 * publication and XSLT ids, the file's modification time and the text. findAll lists the folder,
 * derives each id from the file name and reads each file through the same helper as the key
 * lookup.
 */
package com.telmerex.storage.filesystem;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.XSLTContent;
import com.telmerex.storage.dao.XSLTDAO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XSLTDAO implementation for the FileSystem Broker DB.
 */
public class FSXSLTDAO extends FSBaseDAO implements XSLTDAO {

    private static final Logger LOG = LoggerFactory.getLogger(FSXSLTDAO.class);

    private static final String DEFAULT_FOLDER_NAME="xslt";
    private static final String FILE_EXTENSION=".xslt";

    public FSXSLTDAO(String storageId, String storageName,
                       File storageLocation,
                       FSEntityManager entityManager) {
        super(storageId, storageName, storageLocation, entityManager);
    }

    public FSXSLTDAO(String storageId, String storageName, File storageLocation) {
        super(storageId, storageName, storageLocation);
    }

    @Override
    public void create(XSLTContent xslt) throws StorageException {
        String relativePath = getRelativePath(xslt.getXsltId());

        super.persistUTF8File(xslt.getContent(), xslt.getPublicationId(), relativePath);
    }

    @Override
    public void store(XSLTContent xslt) throws StorageException {
        // Removing first means store replaces any existing file; update skips that step and writes
        // directly.
        remove(xslt.getPublicationId(), xslt.getXsltId());

        create(xslt);
    }

    @Override
    public void update(XSLTContent xslt) throws StorageException {
        create(xslt);
    }

    @Override
    public void remove(int publicationId, int xsltId) throws StorageException {
        String relativePath = getRelativePath(xsltId);

        super.remove(publicationId, relativePath);
    }

    @Override
    public XSLTContent findByPrimaryKey(int publicationId, int xsltId) throws StorageException {
        File xsltFile = getFileLocation(publicationId, xsltId);
        return readXSLTContentFromFile(xsltFile, publicationId, xsltId);
    }

    @Override
    public Collection<XSLTContent> findAll(int publicationId) throws StorageException {
        File xsltFolder = getFolderLocation(publicationId);

        Iterator<Path> iterator;
        // The filter keeps only names ending in ".xslt", and entries are copied into a list
        // because a DirectoryStream's iterator cannot be used once the stream is closed.
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(xsltFolder.toPath(), path -> path != null && path.getFileName().toString().endsWith(FILE_EXTENSION))) {
            List<Path> listed = new ArrayList<>();
            paths.forEach(listed::add);
            iterator = listed.iterator();
        } catch (IOException e) {
            // A folder that cannot be listed, for example one not yet created, yields an empty
            // collection instead of an exception.
            LOG.debug("Could not list the storage.", e);
            return Collections.emptyList();
        }
        Collection<XSLTContent> retrieved = new ArrayList<>();
        while (iterator.hasNext()) {
            File file = iterator.next().toFile();

            String fileName = file.getName();
            // The id is the text before the first ".xslt": "17.xslt" gives 17, while a non-numeric
            // name such as "a.xslt" throws NumberFormatException and aborts the listing.
            int xsltId = Integer.parseInt(fileName.substring(0, fileName.indexOf(FILE_EXTENSION)));
            XSLTContent current = readXSLTContentFromFile(file, publicationId, xsltId);
            // A file deleted after listing reads back as null and is skipped.
            if (current != null) {
                retrieved.add(current);
            }
        }
        return retrieved;
    }

    private File getFileLocation(int publicationId, int xsltId) throws StorageException {
        File storageFolder = getFolderLocation(publicationId);
        return new File(storageFolder, xsltId + FILE_EXTENSION);
    }

    private File getFolderLocation(int publicationId) throws StorageException {
        File rootStorageFolder = getStorageLocation(publicationId);
        return new File(rootStorageFolder, DEFAULT_FOLDER_NAME);
    }

    private String getRelativePath(int xsltId) {
        // Uses the platform separator, so for id 5 this is "xslt/5.xslt" on Unix, matching the
        // path getFileLocation builds.
        return DEFAULT_FOLDER_NAME + File.separatorChar + xsltId + FILE_EXTENSION;
    }

    private XSLTContent readXSLTContentFromFile(File file, int publicationId, int xsltId) throws StorageException {
        XSLTContent xslt = null;

        if (file != null && file.exists()) {
            try (InputStream stream = Files.newInputStream(file.toPath())) {
                // readEncodedFile joins lines without separators, so line breaks in the stored
                // XSLT are not kept in the returned content.
                String content = FileUtils.readEncodedFile(stream, StandardCharsets.UTF_8.name());
                // lastModified gives 0 if the time cannot be read.
                xslt = new XSLTContent(getNamespaceId(), publicationId, xsltId, file.lastModified(), content);
            } catch (IOException e) {
                throw new StorageException("Error reading XSLT file " + file.getAbsolutePath(), e);
            }
        }

        return xslt;
    }
}
