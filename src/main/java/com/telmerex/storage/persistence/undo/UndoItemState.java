package com.telmerex.storage.persistence.undo;

/**
 * Each state carries a unique int code; valueOf(int) converts a code back to its state.
 */
public enum UndoItemState
{
	NONE(0),
	ADDED(1),
	MODIFIED(2),
	REMOVED(3);

	private int intValue;

	private UndoItemState(final int intValue)
	{
		this.intValue = intValue;
	}

	/*
	  Converts an int code to its state, NONE if no state matches
	 */
	public static UndoItemState valueOf(final int code)
	{
		// Any unknown code maps to NONE instead of failing; for example, valueOf(7) returns NONE.
		for (UndoItemState state : UndoItemState.values())
		{
			if (state.getIntValue() == code)
			{
				return state;
			}
		}
		return NONE;
	}

	/*Returns int value of enum.*/
	public int getIntValue()
	{
		return intValue;
	}
}
