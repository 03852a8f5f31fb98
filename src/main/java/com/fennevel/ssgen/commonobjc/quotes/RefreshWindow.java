package com.fennevel.ssgen.commonobjc.quotes;

import com.fennevel.ssgen.DateUtils;

import java.util.Date;

/** 
 * A window of time within which to refresh. 
 * */
public class RefreshWindow {


	private Date lastCheck;
	private long windowHours;
	
	public RefreshWindow() {
		setWindowHours(4);
	}
	
	/**
	 * Returns true if the previous check happened within the window,
	 * false on the first call or when the previous check is older.
	 * <p/>
	 * This function mutates the state of the lastCheck date.
	 * <p/>
	 * This function is not thread safe.
	 */
	public boolean isWithinWindow() {
		
		//start off with a false value
		boolean result = false;

		if (getLastCheck() != null){
			
			// earliest time still inside the window
			Date earliest = DateUtils.addSeconds(-getWindowHours());
			
			// True only when the previous check is strictly after the earliest moment still inside
			// the window.
			result = earliest.before(getLastCheck());
		}
			
		setLastCheck(new Date());

		return result;
	}

	public long getWindowHours() {
		return windowHours;
	}

	public void setWindowHours(long windowHours) {
		this.windowHours = windowHours;
	}

	public Date getLastCheck() {
		return lastCheck;
	}

	public void setLastCheck(Date lastCheck) {
		this.lastCheck = lastCheck;
	}

}
