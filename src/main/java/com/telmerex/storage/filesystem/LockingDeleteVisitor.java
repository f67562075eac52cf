/*
 * Walks a tree with Files.walkFileTree and deletes entries, taking a FileLockManager lock on each
 * one before deleting it and releasing it afterwards. Directories are deleted after their contents
 * have been visited, so empty nested folders collapse from the bottom up. Files are deleted only
 * when the visitor was built with removeFiles set.
 */
package com.telmerex.storage.filesystem;

import com.telmerex.concurrent.FileLockManager;

import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File visitor that deletes directories (and optionally files) while holding a file lock on each entry.
 */
class LockingDeleteVisitor extends SimpleFileVisitor<Path> {

    private static final Logger LOG = LoggerFactory.getLogger(LockingDeleteVisitor.class);

    private final boolean removeFiles;

    LockingDeleteVisitor(boolean removeFiles) {
        this.removeFiles = removeFiles;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        // Keeping files returns SKIP_SUBTREE, which for a file acts like CONTINUE, so the walk
        // goes on.
        if (!removeFiles) {
            return FileVisitResult.SKIP_SUBTREE;
        }
        long lock = FileLockManager.getInstance().lock(file.toFile());
        try {
            boolean removed = Files.deleteIfExists(file);
            LOG.trace("result = {}", removed);
        } finally {
            FileLockManager.getInstance().unlock(file.toFile(), lock);
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        // An error listing the directory is rethrown, which ends the walk.
        if(exc != null) {
            throw exc;
        }
        long lock = FileLockManager.getInstance().lock(dir.toFile());
        try {
            boolean removed = Files.deleteIfExists(dir);
            LOG.trace("result = {}", removed);
        } catch(DirectoryNotEmptyException e) {
            LOG.debug("Directory {} is not empty", dir);
        } finally {
            FileLockManager.getInstance().unlock(dir.toFile(), lock);
        }
        return FileVisitResult.CONTINUE;
    }

}
