// Stand-in for com.applandeo:material-calendar-view's CalendarView: a month grid built in code.
package com.applandeo.materialcalendarview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applandeo.materialcalendarview.exceptions.OutOfDateRangeException;
import com.applandeo.materialcalendarview.listeners.OnDayClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * One month at a time, weeks from Monday, with previous and next month buttons. The layout
 * attribute type says whether a tap selects one day (one_day_picker) or toggles it in a selection
 * of several days (many_days_picker). Days outside the minimum and maximum dates, and disabled
 * days, are grey and refuse taps. Days are compared by year, month and day, never by time.
 */
public class CalendarView extends LinearLayout {

    private static final SimpleDateFormat MONTH_FORMAT = new SimpleDateFormat("MMMM yyyy", Locale.FRENCH);
    /**
     * The colours are fixed here, while the library lets the layout set them through attributes
     * such as selectionColor.
     */
    private static final int SELECTED_COLOR = 0xFF3F51B5;

    private final boolean manyDays;
    /** First day of the month shown, at midnight. */
    private final Calendar page = Calendar.getInstance();
    private Calendar minimumDate;
    private Calendar maximumDate;
    private final Map<Integer, EventDay> events = new HashMap<>();
    private final Set<Integer> disabledDays = new HashSet<>();
    private final TreeMap<Integer, Calendar> selectedDays = new TreeMap<>();
    private OnDayClickListener onDayClickListener;

    private final TextView monthTitle;
    private final Button previousButton;
    private final Button nextButton;
    private final TextView[] cells = new TextView[42];

    /**
     * Reads the app's attr type by name, since this package has no R of its own.
     */
    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int typeAttr = context.getResources().getIdentifier("type", "attr", context.getPackageName());
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{typeAttr});
        manyDays = a.getInt(0, 0) == 1;
        a.recycle();

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        previousButton = new Button(context);
        previousButton.setText("<");
        // Months change here only through these two buttons; the library's view also pages between
        // months by swiping.
        previousButton.setOnClickListener(v -> { page.add(Calendar.MONTH, -1); refresh(); });
        monthTitle = new TextView(context);
        monthTitle.setGravity(Gravity.CENTER);
        nextButton = new Button(context);
        nextButton.setText(">");
        nextButton.setOnClickListener(v -> { page.add(Calendar.MONTH, 1); refresh(); });
        header.addView(previousButton);
        header.addView(monthTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(nextButton);
        addView(header);

        addView(row(context, "LMMJVSD".split("")));
        View.OnClickListener cellClick = v -> onCellClick((Calendar) v.getTag());
        for (int i = 0; i < cells.length; i += 7) {
            LinearLayout week = row(context, new String[7]);
            for (int j = 0; j < 7; j++) {
                cells[i + j] = (TextView) week.getChildAt(j);
                cells[i + j].setOnClickListener(cellClick);
            }
            addView(week);
        }
        showMonth(Calendar.getInstance());
    }

    /** A row of seven equal columns. */
    private LinearLayout row(Context context, String[] texts) {
        LinearLayout row = new LinearLayout(context);
        for (String text : texts) {
            TextView cell = new TextView(context);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, 12, 0, 12);
            cell.setText(text);
            row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        return row;
    }

    private static int key(Calendar c) {
        return c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    private static int monthIndex(Calendar c) {
        return c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
    }

    private boolean inRange(Calendar day) {
        return (minimumDate == null || key(day) >= key(minimumDate))
                && (maximumDate == null || key(day) <= key(maximumDate));
    }

    private boolean isEnabledDay(Calendar day) {
        return inRange(day) && !disabledDays.contains(key(day));
    }

    private void showMonth(Calendar c) {
        page.clear();
        page.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1);
        refresh();
    }

    private void refresh() {
        monthTitle.setText(MONTH_FORMAT.format(page.getTime()));
        previousButton.setEnabled(minimumDate == null || monthIndex(page) > monthIndex(minimumDate));
        nextButton.setEnabled(maximumDate == null || monthIndex(page) < monthIndex(maximumDate));
        Calendar day = (Calendar) page.clone();
        // Back to the Monday on or before the first of the month (SUNDAY is 1, MONDAY 2).
        day.add(Calendar.DATE, -((day.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        for (TextView cell : cells) {
            boolean selected = selectedDays.containsKey(key(day));
            EventDay event = events.get(key(day));
            cell.setVisibility(day.get(Calendar.MONTH) == page.get(Calendar.MONTH) ? VISIBLE : INVISIBLE);
            cell.setTag(day.clone());
            cell.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
            cell.setTextColor(selected ? Color.WHITE : isEnabledDay(day) ? Color.BLACK : Color.LTGRAY);
            cell.setBackgroundColor(selected ? SELECTED_COLOR : Color.TRANSPARENT);
            cell.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, event != null ? event.imageResource : 0);
            day.add(Calendar.DATE, 1);
        }
    }

    private void onCellClick(Calendar day) {
        if (!isEnabledDay(day)) return;
        if (!manyDays) selectedDays.clear();
        if (selectedDays.remove(key(day)) == null) selectedDays.put(key(day), day);
        refresh();
        if (onDayClickListener != null) {
            EventDay event = events.get(key(day));
            onDayClickListener.onDayClick(event != null ? event : new EventDay((Calendar) day.clone(), 0));
        }
    }

    /**
     * Shows the month of date; in one-day mode date also becomes the selected day.
     */
    public void setDate(Calendar date) throws OutOfDateRangeException {
        if (!inRange(date)) throw new OutOfDateRangeException("Date hors de la plage du calendrier");
        if (!manyDays) {
            selectedDays.clear();
            selectedDays.put(key(date), (Calendar) date.clone());
        }
        showMonth(date);
    }

    public void setMinimumDate(Calendar calendar) {
        minimumDate = (Calendar) calendar.clone();
        refresh();
    }

    public void setMaximumDate(Calendar calendar) {
        maximumDate = (Calendar) calendar.clone();
        refresh();
    }

    public void setEvents(List<EventDay> eventDays) {
        events.clear();
        for (EventDay e : eventDays) events.put(key(e.getCalendar()), e);
        refresh();
    }

    public void setDisabledDays(List<Calendar> days) {
        disabledDays.clear();
        for (Calendar c : days) disabledDays.add(key(c));
        refresh();
    }

    /**
     * Copies of the selected days, earliest first.
     */
    public List<Calendar> getSelectedDates() {
        List<Calendar> list = new ArrayList<>();
        for (Calendar c : selectedDays.values()) list.add((Calendar) c.clone());
        return list;
    }

    public void setOnDayClickListener(OnDayClickListener listener) {
        onDayClickListener = listener;
    }

    public void showCurrentMonthPage() {
        showMonth(Calendar.getInstance());
    }
}
