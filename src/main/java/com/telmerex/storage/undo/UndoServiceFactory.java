package com.telmerex.storage.undo;

/**
 * Factory class used to return an Undo Service.
 */
public class UndoServiceFactory {

    private static UndoService undoService;

    /**
     * Gets an undo service instance.
     *
     * @return The undo service.
     */
    public static UndoService getUndoService() {
        // Created on the first call and reused by every later call.
        if (undoService == null) {
            undoService = new UndoServiceImpl();
        }
        return undoService;
    }
}
