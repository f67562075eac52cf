package com.telmerex.broker.database.util;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

@Deprecated
public class DateConvertor {

	/**
	 * Convenience method to set a Date into a PreparedStatement but with handling of null.
	 * Any java.util.Date will be set as Timestamp, and null values will be set as null Timestamps.
	 * @param ps the PreparedStatement.
	 * @param position the position in the PreparedStatement to insert the Date.
	 * @param date the Date to store, which may be null.
	 * @throws SQLException
	 */
	public static void setTimestamp(final PreparedStatement ps,
			final int position, final Date date)
			throws SQLException {
		// A null date is written as an SQL NULL typed as TIMESTAMP, so callers can pass null
		// without checking it first.
		if (date != null) {
			// Only the millisecond value from getTime() is carried over, so a Date subclass keeps
			// its time of day.
			final Timestamp ts = new Timestamp(date.getTime());
			ps.setTimestamp(position, ts);
		} else {
			ps.setNull(position, Types.TIMESTAMP);
		}
	}

}
