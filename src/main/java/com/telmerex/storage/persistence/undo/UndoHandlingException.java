/*
 * Exception for failures during undo processing, with optional message and cause. The cleanup task
 * in this package catches it alongside storage errors and logs it.
 */
package com.telmerex.storage.persistence.undo;

import com.telmerex.EmbeddingException;

/**
 * Thrown when an error happens during undo processing.
 */
public class UndoHandlingException extends EmbeddingException
{
	private static final long serialVersionUID = -4542566308380585927L;

	public UndoHandlingException()
	{
	}

	public UndoHandlingException(String message)
	{
		super(message);
	}

	public UndoHandlingException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public UndoHandlingException(Throwable cause)
	{
		super(cause);
	}

}
