/*
 * Describes a repeating time window of a given type and multiplier that begins at a start time and
 * runs until an expire time. The expire time is derived lazily from start, type and multiplier and
 * cached, and each setter of those three clears the cache so getExpireTime recomputes it. isActive
 * and toString both read the expire time, while calculateStartTime gives where the window after a
 * given timeframe begins. The type codes handled are 1, 2, 4 and 8, commented in the code as hour,
 * day, week and month.
 */
package com.telmerex.storage.mapper;

import com.telmerex.timeframes.Timeframe;
import com.telmerex.util.ObjectSizeProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeframeImpl implements Timeframe, ObjectSizeProvider {
	
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	private Date startTime;
	private Date endTime;
	private Date expireTime;
	private int type;
	private int multiplier;
	private int id;
	private int presentationId;

	/**
	 * Starts at the moment of construction, with no expire time computed yet.
	 */
	public TimeframeImpl() {
		setStartTime(new Date());
	}
	
	/**
	 * Counts 28 per Date present, startTime always included: endTime set and expireTime not yet
	 * computed gives 36 + 2 * 28 = 92.
	 */
	public int getObjectSize() {
		int dateObjectCount = 1;
		if (endTime != null) {
			dateObjectCount++;
		}
		if (expireTime != null) {
			dateObjectCount++;
		}
		return (36 + (dateObjectCount * 28));
	}

	/**
	 * @see com.telmerex.timeframes.Timeframe#getStartTime()
	 */
	@Override
	public Date getStartTime() {
		return this.startTime;
	}

	/**
	 * @see com.telmerex.timeframes.Timeframe#setStartTime(Date)
	 */
	@Override
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
		// Clear expire time:
		this.expireTime = null;
	}

	/**
	 * Rounds the start up to the last millisecond of its hour, or of its day for types other than
	 * 1, then for weeks moves to Monday plus six days and for months to the month's last day, and
	 * finally adds multiplier minus one units. Example: type 1, multiplier 2, start 10:15 gives
	 * 11:59:59.999 the same day; type 2, multiplier 3 gives 23:59:59.999 two days after the start
	 * day.
	 */
	protected void calculateExpireTime() {
		if (this.expireTime == null) {
			Calendar endDate = Calendar.getInstance();
			endDate.setTime(getStartTime());
			//first set max value for lower components
			endDate.set(Calendar.MINUTE, endDate.getMaximum(Calendar.MINUTE));
			endDate.set(Calendar.SECOND, endDate.getMaximum(Calendar.SECOND));
			endDate.set(Calendar.MILLISECOND, endDate.getMaximum(Calendar.MILLISECOND));
			if (getType() != 1) {
				endDate.set(Calendar.HOUR_OF_DAY, endDate.getMaximum(Calendar.HOUR_OF_DAY));
			}
			int field = 0;
			switch (getType()) {
				case 1: // hour
					field = Calendar.HOUR_OF_DAY;
					break;
				case 2: // day
					field = Calendar.DAY_OF_YEAR;
					break;
				case 4: // week
					endDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
					endDate.add(Calendar.DAY_OF_WEEK, 6);
					field = Calendar.WEEK_OF_YEAR;
					break;
				case 8: // month
					endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DAY_OF_MONTH));
					field = Calendar.MONTH;
					break;
			}
			endDate.add(field, getMultiplier() - 1);
			this.expireTime = endDate.getTime();
		}
	}
	
	/**
	 * Uses only the given timeframe, not this instance: one second after its expire time, hour set
	 * to 0 unless it is type 1, then Monday for weeks or day 1 for months. Example: a type 2
	 * timeframe expiring at 23:59:59.999 yields 00:00:00.999 of the next day.
	 */
	public Date calculateStartTime(Timeframe lastTimeframe) {
		Calendar startDate = Calendar.getInstance();
		startDate.setTime(lastTimeframe.getExpireTime());
		startDate.add(Calendar.SECOND, 1);
		if (lastTimeframe.getType() != 1) {
			startDate.set(Calendar.HOUR_OF_DAY, startDate.getMinimum(Calendar.HOUR_OF_DAY));
		}
		switch (lastTimeframe.getType()) {
			case 4: // week
				startDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				break;
			case 8: // month
				startDate.set(Calendar.DAY_OF_MONTH, 1);
				break;
		}
		return startDate.getTime();
	}

	/**
	 * @see com.telmerex.timeframes.Timeframe#getEndTime()
	 */
	@Override
	public Date getEndTime() {
		return this.endTime;
	}

	/**
	 * @see com.telmerex.timeframes.Timeframe#setEndTime(Date)
	 */
	@Override
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	/**
	 * @see com.telmerex.timeframes.Timeframe#getType()
	 */
	@Override
	public int getType() {
		return this.type;
	}
	
	/**
	 * @see com.telmerex.timeframes.Timeframe#setType(int)
	 */
	@Override
	public void setType(int type) {
		this.type = type;
		this.expireTime = null;
	}
	
	/**
	 * @see com.telmerex.timeframes.Timeframe#getMultiplier()
	 */
	@Override
	public int getMultiplier() {
		return this.multiplier;
	}
	

	
	/**
	 * @see com.telmerex.timeframes.Timeframe#setMultiplier(int)
	 */
	@Override
	public void setMultiplier(int multiplier) {
		this.multiplier = multiplier;
		this.expireTime = null;
	}
	
	/**
	 * @see com.telmerex.timeframes.Timeframe#isActive()
	 */
	public boolean isActive() {
		Date currentTime = new Date();
		// Inclusive at both ends, from the start instant through the expire instant, which this
		// call computes if needed.
		return ((!currentTime.before(getStartTime())) && (!currentTime.after(getExpireTime())));
	}
	
	/**
	 * @see com.telmerex.timeframes.Timeframe#equals(Object)
	 */
	@Override
	public boolean equals(Object o) {
		// Dates take no part: any Timeframe with the same multiplier, type, presentation id and id
		// counts as equal.
		if (o instanceof Timeframe) {
			Timeframe oTimeframe = (Timeframe) o;
			return ((getMultiplier() == oTimeframe.getMultiplier()) &&
					(getType() == oTimeframe.getType()) &&
					(getPresentationId() == oTimeframe.getPresentationId()) &&
					(getId() == oTimeframe.getId()));
		} else {
			return false;
		}
	}

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int getPresentationId() {
        return this.presentationId;
    }

    @Override
    public void setPresentationId(int presentationId) {
        this.presentationId = presentationId;
    }

    @Override
    public Date getExpireTime() {
        if (this.expireTime == null)
            calculateExpireTime();
        return this.expireTime;
    }
    
	@Override
	public String toString() {
		// Calls getExpireTime, so printing a timeframe also fills the expire time cache; a null
		// end time prints as null.
		return "ID: " + getId() + ", " + 
				"PRES_ID: " + getPresentationId() + ", " + 
				"TYPE: " + getType() + ", " + 
				"MULTIPLIER: " + getMultiplier() + ", " + 
				"START: " + getDateString(getStartTime()) + ", " + 
				"STOP: " + getDateString(getEndTime()) + ", " + 
				"EXPIRES: " + getDateString(getExpireTime());
	}
	
	private static String getDateString(Date date) {
		if (date != null) {
			// A new formatter per call, so no SimpleDateFormat instance is shared between callers.
			return new SimpleDateFormat(DATE_FORMAT).format(date);
		}
		return null;
	}
}
