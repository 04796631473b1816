// Stand-in for com.applandeo:material-calendar-view's OnDayClickListener.
package com.applandeo.materialcalendarview.listeners;

import com.applandeo.materialcalendarview.EventDay;

/**
 * Told of each tap on an enabled day.
 */
public interface OnDayClickListener {
    void onDayClick(EventDay eventDay);
}
