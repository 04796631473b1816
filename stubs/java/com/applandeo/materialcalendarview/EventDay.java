// Stand-in for com.applandeo:material-calendar-view's EventDay: a day and the drawable shown under it.
package com.applandeo.materialcalendarview;

import java.util.Calendar;

/**
 * A day of the calendar with the drawable resource shown under its number.
 */
public class EventDay {

    private final Calendar calendar;
    final int imageResource;

    public EventDay(Calendar day, int imageResource) {
        this.calendar = day;
        this.imageResource = imageResource;
    }

    public Calendar getCalendar() {
        return calendar;
    }
}
