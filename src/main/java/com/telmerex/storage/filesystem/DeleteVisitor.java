/*
 * Deletes a directory tree when passed to Files.walkFileTree. With removeFiles set, each file is
 * deleted as it is visited. Each directory is deleted only after all of its entries have been
 * visited, so it is empty by then. With removeFiles unset, files stay in place. Any directory
 * still holding them makes deleteIfExists throw, which ends the walk.
 */
package com.telmerex.storage.filesystem;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class to help delete directory trees.
 * 
 */
class DeleteVisitor extends SimpleFileVisitor<Path> {
  private static final Logger LOG = LoggerFactory.getLogger(DeleteVisitor.class);

  private final boolean removeFiles;

  DeleteVisitor(boolean removeFiles) {
    this.removeFiles = removeFiles;
  }

  @Override
  public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
    if(!removeFiles){
      // When returned from visitFile, SKIP_SUBTREE behaves like CONTINUE, so the walk goes on and
      // leaves the file untouched.
      return FileVisitResult.SKIP_SUBTREE;
    }
    
    boolean removed = Files.deleteIfExists(file);
    LOG.trace("result = {}", removed);
    return FileVisitResult.CONTINUE;
  }

  @Override
  public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
    // Rethrowing an error from listing the directory stops the walk before this directory is
    // deleted.
    if (exc != null)
      throw exc;

    boolean removed = Files.deleteIfExists(dir);
    LOG.trace("result = {}", removed);
    return FileVisitResult.CONTINUE;
  }
}
