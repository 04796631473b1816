// Stand-in for com.applandeo:material-calendar-view's OutOfDateRangeException.
package com.applandeo.materialcalendarview.exceptions;

/**
 * Thrown by CalendarView.setDate for a day outside the minimum and maximum dates.
 */
public class OutOfDateRangeException extends Exception {

    public OutOfDateRangeException(String message) {
        super(message);
    }
}
