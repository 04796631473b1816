/*
 * Shows a dialog with three calendar panes that share one set of stored days for the chosen zone:
 * a picker that hands the tapped day back to the host activity, a download pane and a delete pane.
 * The three buttons across the top switch panes through setPos and the matching init method.
 * posView remembers which pane is open, so the OK button knows whether to just close, start
 * downloads for the selected days or remove them from the store. The host activity must implement
 * onDatePickerListener, and arguments may set the start date, the zone key and how far back the
 * download pane reaches.
 */
package com.quaderio.breviaires.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.applandeo.materialcalendarview.CalendarView;
import com.applandeo.materialcalendarview.EventDay;
import com.applandeo.materialcalendarview.exceptions.OutOfDateRangeException;
import com.applandeo.materialcalendarview.listeners.OnDayClickListener;
import com.quaderio.breviaires.BreviaireActivity;
import com.quaderio.breviaires.R;
import com.quaderio.breviaires.office.Office;
import com.quaderio.breviaires.settings.SettingsActivity;
import com.quaderio.breviaires.storage.Bdoc;
import com.quaderio.breviaires.storage.Bres;
import com.quaderio.breviaires.storage.DownloadFilesTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CalendarFragment extends DialogFragment {

    RelativeLayout calendarViewLayout;
    CalendarView calendarView;
    RelativeLayout calendarDownloadLayout;
    CalendarView calendarViewDownload;
    RelativeLayout calendarDeleteLayout;
    CalendarView calendarViewDelete;
    /**
     * Day the picker opens on and centres its range on; today unless the date argument overrides
     * it.
     */
    private Date date;
    private String zone_key;
    Button viewdate;
    /**
     * The host activity, cast in onAttach; receives the day tapped in the picker pane.
     */
    private onDatePickerListener listener;
    /**
     * How many days back from today the download pane's range starts.
     */
    private int nbrDaysDelete;

    /**
     * Day keys of the zone's store, in Office.DateFormatter form; all three panes build their
     * marks or disabled days from it.
     */
    Set<String> dateSet;
    Bdoc bdoc;

    /**
     * Formats the label shown on the date button with French day and month names.
     */
    private static final SimpleDateFormat DateFormatterCal = new SimpleDateFormat("EEE d MMM yyyy", Locale.FRENCH);
    public CalendarFragment() {
        date = Calendar.getInstance().getTime();
        zone_key = Office.ZONE.ROMAIN.getKey();
        nbrDaysDelete = 31;
    }

    public interface onDatePickerListener {
        void onDateSetEvent(int year, int month, int dayOfMonth);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fails at attach time with a ClassCastException when the host activity does not implement
        // onDatePickerListener.
        try {
            listener = (onDatePickerListener) getActivity();
        }catch (ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement onSomeEventListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            Bundle args = getArguments();
            if(args != null) {
                // The three reads share one try block: when the date string fails to parse, zone
                // and day count are not read either and all keep their constructor defaults.
                this.date = Office.DateFormatter.parse(args.getString("date"));
                this.zone_key = args.getString("zone", Office.ZONE.ROMAIN.getKey());
                this.nbrDaysDelete = args.getInt("nbr_days_delete", 31);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /*
    calendar Fragment: 0 : calendar  ; 1: Download  ; 2: Delete
    */
    int posView = 0;

    /**
     * i is the pane index 0, 1 or 2 and must match the order of pointRes; that dot gets the full
     * circle, the other two the gray one.
     */
    void setPos(View view, int i){
        posView = i;
        int[] pointRes = {R.id.calendarButtonDatePoint, R.id.calendarButtonDownloadPoint, R.id.calendarButtonDeletePoint};
        for(int j = 0; j < pointRes.length; j++) {
            ImageView drawablePoint = view.findViewById(pointRes[j]);
            if(j == i){
                drawablePoint.setBackground(getResources().getDrawable(R.drawable.ic_circle_medium));
            }else{
                drawablePoint.setBackground(getResources().getDrawable(R.drawable.ic_circle_medium_gray));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        final View view = inflater.inflate(R.layout.calendar_fragment, container, false);

        calendarViewLayout = view.findViewById(R.id.calendarViewLayout);
        calendarDeleteLayout = view.findViewById(R.id.calendarDeleteLayout);
        calendarDownloadLayout = view.findViewById(R.id.calendarDownloadLayout);

        calendarView = view.findViewById(R.id.calendarView);
        calendarViewDownload = view.findViewById(R.id.calendarViewDownload);
        calendarViewDelete = view.findViewById(R.id.calendarViewDelete);
        viewdate = view.findViewById(R.id.calendarButtonDate);
        viewdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPos(view, 0);
                initCalendarView();
            }
        });
        view.findViewById(R.id.calendarButtonDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPos(view, 1);
                initCalendarDownloadView();
            }
        });
        view.findViewById(R.id.calendarButtonDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPos(view, 2);
                initCalenderDeleteView();
            }
        });

        // When Bres holds no store for this zone key, bdoc and dateSet stay null.
        this.bdoc = Bres.aelfdocs.get(this.zone_key);
        if (this.bdoc != null) this.dateSet = bdoc.getKeys();

        view.findViewById(R.id.calendarCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closefragment();
            }
        });
        view.findViewById(R.id.calendarButtonOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (posView) {
                    case 0:     closefragment();    break;
                    // Downloads and deletes run before closing, so they act on the days still
                    // selected in the open pane.
                    case 1:     downloadDates(calendarViewDownload.getSelectedDates());    closefragment(); break;
                    case 2:     deleteDates(calendarViewDelete.getSelectedDates()); closefragment();   break;
                }
            }
        });

        view.findViewById(R.id.calendarSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSettingsFragment();
            }
        });

        initCalendarView();

        calendarView.setOnDayClickListener(new OnDayClickListener() {
            @Override
            public void onDayClick(EventDay eventDay) {
                Calendar c = eventDay.getCalendar();
                // Calendar.MONTH counts from 0, so a tap on 15 March passes the year, 2 and 15.
                listener.onDateSetEvent(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                closefragment();
            }
        });

        return view;
    }

    private void closefragment() {
        // Dismisses the dialog the same way the back key would.
        CalendarFragment.this.getDialog().onBackPressed();
    }

    void deleteDates(List<Calendar> calendarList) {
        for(Calendar calendar: calendarList) {
            // Keys are built with the same formatter as the stored keys, so each selected day
            // removes its own entry.
            bdoc.remove(Office.DateFormatter.format(calendar.getTime()));
        }
        Toast.makeText(getContext(), "Effacement effectué", Toast.LENGTH_LONG).show();
    }

    /**
     * 365 days in milliseconds: 365 × 86,400,000; leap days are not counted.
     */
    final long MS_YEAR = 31536000000L;
    void initCalendarView(){
        calendarViewLayout.setVisibility(View.VISIBLE);
        calendarDownloadLayout.setVisibility(View.GONE);
        calendarDeleteLayout.setVisibility(View.GONE);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        viewdate.setText(DateFormatterCal.format(date));
        try {
            calendarView.setDate(calendar);
        } catch (OutOfDateRangeException e) {
            e.printStackTrace();
        }

        calendar = Calendar.getInstance();
        // The picker reaches 365 days either side of its start date, not of today.
        calendar.setTime(new Date(date.getTime() +  MS_YEAR));
        calendarView.setMaximumDate(calendar);

        calendar = Calendar.getInstance();
        calendar.setTime(new Date(date.getTime() -  MS_YEAR));
        calendarView.setMinimumDate(calendar);

        List<EventDay> EventDayList = new ArrayList<>();
        // Each stored day gets a dot; keys that fail to parse are skipped.
        for(String d: dateSet) {
            try {
                Calendar c = Calendar.getInstance();
                c.setTime(Office.DateFormatter.parse(d));
                EventDayList.add(new EventDay(c, R.drawable.ic_circle_medium));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        calendarView.setEvents(EventDayList);
    }

    void initCalendarDownloadView(){
        calendarViewLayout.setVisibility(View.GONE);
        calendarDownloadLayout.setVisibility(View.VISIBLE);
        calendarDeleteLayout.setVisibility(View.GONE);

        Calendar calendar = Calendar.getInstance();
        try {
            calendarViewDownload.setDate(calendar);
        } catch (OutOfDateRangeException e) {
            e.printStackTrace();
        }

        List<Calendar> disabledDateList = new ArrayList<>();

        calendar = Calendar.getInstance();
        // The range runs from nbrDaysDelete days back to 186 days ahead; with the default 31 that
        // is from a month ago to about six months ahead.
        calendar.add(Calendar.DATE, 186);
        calendarViewDownload.setMaximumDate(calendar);

        calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, - nbrDaysDelete);
        calendarViewDownload.setMinimumDate(calendar);

        // Stored days are disabled, so only days not yet downloaded can be selected.
        for(String d: dateSet) {
            try {
                Calendar c = Calendar.getInstance();
                c.setTime(Office.DateFormatter.parse(d));
                disabledDateList.add(c);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        calendarViewDownload.setDisabledDays(disabledDateList);
        calendarViewDownload.showCurrentMonthPage();
    }

    void initCalenderDeleteView(){
        calendarViewLayout.setVisibility(View.GONE);
        calendarDownloadLayout.setVisibility(View.GONE);
        calendarDeleteLayout.setVisibility(View.VISIBLE);

        Calendar calendar = Calendar.getInstance();
        try {
            calendarViewDelete.setDate(calendar);
        } catch (OutOfDateRangeException e) {
            e.printStackTrace();
        }

        List<Calendar> disabledDateList = new ArrayList<>();
        List<Calendar> DateList = new ArrayList<>();
        // calendarMin starts one year ahead and drops to the earliest stored day. calendarMax
        // starts at now and rises to the latest stored day.
        Calendar calendarMin = Calendar.getInstance();
        calendarMin.setTime(new Date(calendarMin.getTimeInMillis() +  MS_YEAR));
        Calendar calendarMax = Calendar.getInstance();
        calendarMax.setTime(new Date(calendarMin.getTimeInMillis() -  MS_YEAR));
        for(String d: dateSet) {
            try {
                Calendar c = Calendar.getInstance();
                c.setTime(Office.DateFormatter.parse(d));
                DateList.add(c);
                if(calendarMin.after(c)){
                    calendarMin.setTime(c.getTime());
                }
                if(calendarMax.before(c)){
                    calendarMax.setTime(c.getTime());
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        calendarViewDelete.setMinimumDate(calendarMin);
        // One day is added so that the loop below, which stops before calendarMax, still reaches
        // the last stored day.
        calendarMax.add(Calendar.DATE, 1);
        calendarViewDelete.setMaximumDate(calendarMax);

        calendar = Calendar.getInstance();
        calendar.setTime(calendarMin.getTime());
        // Disables every day between the first and last stored day that has no entry; with stored
        // days 3 and 5 the loop visits 3, 4 and 5 and disables only 4. contains relies on
        // Calendar.equals, which compares the instant, and this matches because stepping starts
        // from a stored day's own time.
        while (calendar.before(calendarMax)){
            // copie : le calendrier courant est modifié à chaque tour
            if(!DateList.contains(calendar)) disabledDateList.add((Calendar) calendar.clone());
            calendar.add(Calendar.DATE, 1);
        }

        calendarViewDelete.setDisabledDays(disabledDateList);
        calendarViewDelete.showCurrentMonthPage();
    }

    /**
     * An empty selection returns with no download and no toast. Each selected day gets its own
     * task, with a day count of 1.
     */
    void downloadDates(List<Calendar> calendarList){
        if(calendarList.isEmpty()) return;
        // The empty check above guarantees the loop assigns this at least once before
        // AutoEffacementOffice is called on it.
        DownloadFilesTask downloadFilesTask = null;
        for(Calendar calendar: calendarList) {
            Office office = new Office();
            office.setZone(Office.ZONE.getZoneByKey(this.zone_key));
            office.setDate(Office.DateFormatter.format(calendar.getTime()));
            // Each task uses the static context held by BreviaireActivity rather than this
            // fragment's, with null as its third argument.
            downloadFilesTask = new DownloadFilesTask(BreviaireActivity.mContext, office, null);
            // Passed to execute in this order: day key, replace flag, clean flag, day count.
            String[] param = {office.getDate(), "replaceYes", "cleanYes", "1"};
            downloadFilesTask.execute(param);
        }
        // Called once, on the last task created, after every download has been started.
        downloadFilesTask.AutoEffacementOffice();
        Toast.makeText(getContext(), "Téléchargement en cours", Toast.LENGTH_LONG).show();
    }

    void startSettingsFragment(){
        Intent intent = new Intent(BreviaireActivity.mContext, SettingsActivity.class);
        // Opens the settings screen straight on the download preferences with the header list
        // hidden; the result comes back under request code 1.
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.TelechargementPreferenceFragment.class.getName());
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        startActivityForResult(intent, 1);
    }
}
