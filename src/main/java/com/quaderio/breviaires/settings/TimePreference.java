/*
 * Lets the user pick an hour and minute in a 24-hour TimePicker dialog and stores the choice as an
 * unpadded "H:m" string preference. onSetInitialValue seeds mHour and mMinute from the stored or
 * default string, and onBindDialogView copies them into the picker. onDialogClosed reads the
 * picker back, asks the change listener, then saves through setTime and refreshes the summary. The
 * summary is shown zero-padded, e.g. a stored "7:5" appears as "07:05".
 */
package com.quaderio.breviaires.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimePreference extends DialogPreference {

    /**
     * Replaced by a fresh picker each time the dialog view is built, so this first instance only
     * serves calls made before any dialog opens.
     */
    @NonNull
    private TimePicker   picker = new TimePicker(getContext());
    /**
     * Current hour and minute; setTime keeps them in step with the persisted string.
     */
    private int          mHour  = 0;
    private int          mMinute= 0;

    public                  TimePreference(Context context) { this(context, null); }
    public                  TimePreference(Context ctxt, AttributeSet attrs) { this(ctxt, attrs, 0); }
    public                  TimePreference(Context ctxt, AttributeSet attrs, int defStyle) {
        super(ctxt, attrs, defStyle);

        setPositiveButtonText("Set");
        setNegativeButtonText("Cancel");
    }

    /**
     * Takes the text before the first colon, e.g. "7:05" gives 7; a non-numeric hour part throws
     * NumberFormatException.
     */
    private static int      getHour(@NonNull String time) {
        String[] pieces = time.split(":");

        return Integer.parseInt(pieces[0]);
    }
    /**
     * Takes the text after the colon, e.g. "7:05" gives 5; a string with no colon has no second
     * piece and throws ArrayIndexOutOfBoundsException.
     */
    private static int      getMinute(@NonNull String time) {
        String[] pieces = time.split(":");

        return Integer.parseInt(pieces[1]);
    }

    /**
     * Stores "H:m" and then notifies dependent preferences and listeners. It does not refresh the
     * summary, so callers follow it with updateSummary.
     */
    public void             setTime(int hour, int minute) {
        mHour = hour;
        mMinute = minute;
        persistString(toTime(mHour, mMinute));
        notifyDependencyChange(shouldDisableDependents());
        notifyChanged();
    }

    @NonNull
    private String          toTime(int hour, int minute) {
        // Not padded: 7 and 5 give "7:5", which is the form getHour and getMinute read back.
        return String.valueOf(hour)+":"+String.valueOf(minute);
    }
    /**
     * Rebuilds "H:m" from the fields and lets toPaddedTime turn it into HH:mm for display.
     */
    public void             updateSummary() {
        String time = String.valueOf(mHour)+":"+String.valueOf(mMinute);
        setSummary(toPaddedTime(time));
    }

    @Override
    @Nullable
    protected View          onCreateDialogView() {
        // A new picker is built for every dialog, set to 24-hour so its hours 0 to 23 map straight
        // onto mHour.
        picker = new TimePicker(getContext());
        picker.setIs24HourView(true);

        return picker;
    }

    @Override
    protected void          onBindDialogView(View v) {
        super.onBindDialogView(v);
        // Runs after onCreateDialogView, so picker is the view that is about to be shown.
        picker.setCurrentHour(mHour);
        picker.setCurrentMinute(mMinute);
    }

    @Override
    protected void          onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            int hour = picker.getCurrentHour();
            int minute = picker.getCurrentMinute();

            String time = toTime(hour, minute);
            // A listener returning false rejects the time: nothing is stored and the summary keeps
            // its old value.
            if (!callChangeListener(time)) {
                return;
            }

            setTime(hour, minute);
            updateSummary();
        }
    }

    @Override
    @Nullable
    protected Object        onGetDefaultValue(@NonNull TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void          onSetInitialValue(boolean restoreValue, @Nullable Object defaultValue) {
        String time;

        // On restore the stored value wins, with "00:00" as fallback. Otherwise the XML default is
        // used, or "0:0" when none is given. Either way setTime writes the chosen value back.
        if (restoreValue) {
            if (defaultValue == null) {
                time = getPersistedString("00:00");
            } else {
                time = getPersistedString("00:00");
            }
        } else {
            if (defaultValue != null) {
                time = defaultValue.toString();
            } else {
                time = "0:0";
            }
        }

        if (time != null) {
            setTime(getHour(time), getMinute(time));
            updateSummary();
        }
    }

    private static Date     toDate(String time) {
        try {
            // Parses with the HH:mm pattern in the default locale and returns null when the text
            // does not parse.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            return sdf.parse(time);
        } catch (ParseException e) {
            return null;
        }
    }
    /**
     * Round-trips through Date so that single digits gain a leading zero; text that does not parse
     * is returned unchanged.
     */
    private static String   toPaddedTime(String time) { //Mise au format HH:mm
        Date d = toDate(time);
        if (d != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            return sdf.format(d);
        } else {
            return time;
        }
    }
}
