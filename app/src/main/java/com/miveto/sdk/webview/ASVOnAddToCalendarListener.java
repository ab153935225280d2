/*
 * Single-method callback that receives an event's title, dates, location, notes and alarm
 * settings, all as unparsed strings.
 */
package com.miveto.sdk.webview;

/**
 * Callback notified when an event should be added to the calendar.
 */
public interface ASVOnAddToCalendarListener {
     
	public void onAddToCalendar(String eventTitle, String eventStartDate, String eventEndDate, String eventLocation, String eventNotes, String eventAlarm, String eventHasAlarm, String eventAllDay);
    
}
