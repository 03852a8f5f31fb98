/*
 * Holds a value with the time it was last accepted and a validity window built from the offset
 * fields. update replaces the value only when the window has passed. With no timestamp yet, any
 * update is accepted.
 */
package com.fennevel.ssgen.commonobjc.domain;

import java.util.Date;

public class ExpiringValue<T> {
	private T value;
	private Date timestamp=null;

	private int secondsOffset=0;
	private int millisOffset=0;
	private int minutesOffset=0;
	private int hoursOffset=0;


	public ExpiringValue(T val) {
		this.value=val;
	}

	public ExpiringValue<T> setSecondsOffset(int val) {
		secondsOffset=val;
		return this;
	}

	public ExpiringValue<T> setMillisOffset(int val) {
		millisOffset=val;
		return this;
	}
	
	public T getValue() {
		return value;
	}

	public boolean update(T newValue, Date ts) {
		boolean ret=false;
		
		if (isExpired(ts)) {
			value=newValue;
			timestamp=ts;
			ret=true;
		}
		return ret;
	}
	
	/**
	 * A missing stored or passed time counts as expired. Only positive offsets extend the window.
	 * With a stored time of 10:00:00.000 and secondsOffset 5, the value expires after
	 * 10:00:05.000.
	 */
	public boolean isExpired(Date ts) {
		boolean ret=true;
		
		if (timestamp!=null && ts!=null) {
			long tsOffset=timestamp.getTime();
			if (secondsOffset>0) tsOffset=tsOffset+secondsOffset*1000;
			if (millisOffset>0) tsOffset=tsOffset+millisOffset;
			if (minutesOffset>0) tsOffset=tsOffset+minutesOffset*60*1000;
			if (hoursOffset>0)  tsOffset=tsOffset+hoursOffset*60*60*1000;
			
			long timeNow=ts.getTime();
			// The comparison is strict, so a time exactly at the window's end is not yet expired.
			ret=timeNow>tsOffset;
		} 
		
		return ret;
	}

	public ExpiringValue<T> resetOffsets() {
		secondsOffset=0;
		millisOffset=0;
		minutesOffset=0;
		hoursOffset=0;
		
		return this;
	}

	public ExpiringValue<T> clearTimestamp() {
		timestamp=null;
		return this;
	}

}
