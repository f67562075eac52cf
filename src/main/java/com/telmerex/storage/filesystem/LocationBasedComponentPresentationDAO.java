package com.telmerex.storage.filesystem;

import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.dao.ComponentPresentationDAO;
import com.telmerex.storage.util.ComponentPresentationTypeEnum;

/**
 * A component presentation DAO that keeps each component presentation in a file of its own.
 */
public interface LocationBasedComponentPresentationDAO extends ComponentPresentationDAO {

    /**
     * @return the absolute path of the file of the component presentation, or the empty string
     */
    String getFileLocation(ComponentPresentation componentPresentation, ComponentPresentationTypeEnum componentPresentationType);
}
