/*
 * Downloads the texts of one day's office, with at least one HTTP request per Office.TYPE, and
 * stores them as a JSON array string in the zone's Bdoc under the date key. execute takes four
 * arguments: the date, a non-null flag that forces a re-download, a non-null clean flag and a
 * number of days. doInBackground does the work, and onPostExecute then starts a new task for the
 * following day while that day stays between now and now plus that number of days. When the date
 * is the one of the current office, the stored texts are loaded into it and the listener is told;
 * OnOfficesDownloadFinished marks the end of the chain. AutoEffacementOffice separately removes
 * stored days older than the auto-delete setting.
 */
package com.quaderio.breviaires.storage;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.quaderio.breviaires.BreviaireActivity;
import com.quaderio.breviaires.office.Office;
import com.quaderio.breviaires.settings.PrefValues;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadFilesTask extends AsyncTask<String, Integer, Long> {

    /**
     * Return code that makes onPostExecute show a low-disk toast.
     */
    private static final long          ERREUR_SPACE_DISK=       -2;

    /**
     * Holds this task's date once parsed; onPostExecute moves it one day forward to get the next
     * date.
     */
    @NonNull private final GregorianCalendar  cal             =  new GregorianCalendar();
    @NonNull private       GregorianCalendar  endday          =  new GregorianCalendar();
              private       Context            context;
              private       PrefValues         prefValues;

              private       Bdoc               bdoc;
              private       EventDownloadFilesTask event;

    /**
     * False when the task was built with a null listener; no callbacks are made then.
     */
    @SuppressWarnings("CanBeFinal")
              private       Boolean            useEvents;

              private       Office             currentOffice;
    /**
     * Date this task handles, taken from the first execute argument; AutoEffacementOffice keeps it
     * whatever its age.
     */
    @Nullable private       String             dateOffice = null;

              /**
               * Set once the chain of daily tasks stops, whether because the range ended or
               * because a date could not be handled.
               */
              private       boolean            isCancelled = false;
              private       boolean            replaceOffice = false;
              private       boolean            cleanOffice = false;
              /**
               * How many days past now the chain may reach; values below 1 become 1.
               */
              private       int                nbr_days = 0;
// --------------------------------------------------------------------------

    public interface        EventDownloadFilesTask {
        void                OnOfficeDownloadProgressUpdate      (Integer... integers);
        void                OnOfficeUpdated                     (Office office);
        void                OnOfficesDayProgressUpdated();
        void                OnOfficesDownloadFinished();
    }

    //constructeur standard
    public                  DownloadFilesTask                   (Context context, Office office) {
        init(context, office, true);
    }
    /**
     * With a listener, events go to it; with null, the task runs without callbacks.
     */
    public                  DownloadFilesTask                   (Context context, Office office, EventDownloadFilesTask event) {
        if (event != null) {
            this.event = event;
            init(context, office, true);
        } else {
            init(context, office, false);
        }
    }
    public void             init                                (  Context context, Office currentOffice, Boolean useEvents) {
                            this.context = context;
                            this.currentOffice = currentOffice;
                            this.prefValues = new PrefValues(this.context);
                            this.useEvents = useEvents;
        if (this.useEvents) {
            try {
                // Without an explicit listener the context itself must implement
                // EventDownloadFilesTask; otherwise a ClassCastException with a clearer message is
                // thrown.
                if (this.event == null) {
                    this.event = (EventDownloadFilesTask) context;
                }
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement onSomeEventListener");
            }
        }
                            // Bres must have been constructed before this point, since aelfdocs is
                            // null until then. A zone missing from it leaves bdoc null, and
                            // downloads are then not stored.
                            this.bdoc = Bres.aelfdocs.get(this.currentOffice.getZone().getKey());
    }

    @Override protected Long    doInBackground                      (@NonNull String... strings) {
        return downloadOffice(strings);
    }

    @Override protected void    onProgressUpdate                    (Integer... integers) {
                                if (useEvents) {
                                    event.OnOfficeDownloadProgressUpdate(integers);
                                }
    }

    /**
     * OnOfficesDayProgressUpdated fires once for each finished day, before the decision about the
     * next day is made.
     */
    @Override protected void    onPostExecute                       (Long rc) {
                                if (useEvents)        {
                                    event.OnOfficesDayProgressUpdated();
                                }

        if (!isCancelled) {
            String currentOfficeDate = currentOffice.getDate();
            if (currentOfficeDate!=null && dateOffice!=null && currentOfficeDate.contentEquals(dateOffice)) {
                if (useEvents) {
                    event.OnOfficeUpdated(currentOffice);
                }
                if (replaceOffice) {
                    Toast.makeText(context, "Mis à jour Terminé", Toast.LENGTH_SHORT).show();
                }
            }

            // cal holds this task's date, so adding a day gives the next date to fetch.
            cal.add(Calendar.DATE, 1);
            GregorianCalendar dernierJour = new GregorianCalendar();
            dernierJour.add(Calendar.DATE, nbr_days);
            // The next task is queued only when that day is not before now, not after now plus
            // nbr_days, and this task did not fail with a negative code.
            if ((cal.compareTo(dernierJour) < 1) && (cal.compareTo(new GregorianCalendar()) >= 0) && rc >= 0) {
                String nextDate;

                try {
                    nextDate = Office.DateFormatter.format(cal.getTime());
                } catch (Exception e) {
                    isCancelled = true;
                    return;
                }

                // Passes null for the replace and clean flags, so later days are downloaded only
                // when missing and the connection setting allows it.
                new DownloadFilesTask(context,  currentOffice, event)
                        .execute( nextDate, null, null, String.valueOf(nbr_days));
            } else {
                isCancelled = true;
            }
        }
        if (rc == ERREUR_SPACE_DISK) {
            Toast.makeText(BreviaireActivity.mContext, "ERREUR : espace disk faible", Toast.LENGTH_LONG).show();
        }

        // Only the last task of the chain reports the end.
        if (useEvents && isCancelled) {
            event.OnOfficesDownloadFinished();
        }
    }

    // Télécharge l'office de la date demandée si besoin et
    // charge ses textes dans l'office courant s'il s'agit de la même date
    @NonNull public Long        downloadOffice            (@NonNull String... strings) {
        //le 1er paramètre est la date de l'office
                            dateOffice = strings[0];
        // Dates not beginning with "2" are skipped, returning 1 without parsing or downloading.
        if (dateOffice!=null && !dateOffice.startsWith("2")) {
            return  1L;
        }

        if (strings.length > 1)  {
            replaceOffice = strings[1] != null;
        }
        if (strings.length > 2)  {
            cleanOffice   = strings[2] != null;
        }
        if (strings.length > 3)  {
            // A non-numeric fourth argument throws NumberFormatException here.
            nbr_days = Integer.valueOf(strings[3]);
        }
        if (nbr_days <= 0) {
            nbr_days = 1;
        }
        isCancelled = false;

        Log.d(BreviaireActivity.TAG, "Téléchargement : --date : "+dateOffice+" --ReplaceOffice : "+replaceOffice+" --CleanOffice : "+cleanOffice);

        try {
            cal.setTime(Office.DateFormatter.parse(dateOffice));
        } catch (ParseException e) {
            e.printStackTrace();
            // -1 makes onPostExecute stop the chain.
            isCancelled = true; return -1L;
        }

        // A day counts as present as soon as the zone's document has a key for the date, whatever
        // that key's content is.
        boolean hasOffice = bdoc!=null && bdoc.contains(dateOffice);

        // replaceOffice forces a download even when the connection setting is off.
        if ((!hasOffice && prefValues.getPrefConnectAvailable()) || replaceOffice) {
            Log.d(BreviaireActivity.TAG, "Téléchargement : --hasOffice : "+ String.valueOf(hasOffice));

            Office.TYPE[] types = Office.TYPE.values();
            String[] texts = new String[types.length];
            JSONArray storedTexts = new JSONArray();
            try {
                // The earlier copy is read so that a type whose download fails can fall back to
                // its own entry at the same index.
                if (hasOffice) storedTexts = new JSONArray(bdoc.get(dateOffice, "[]"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            StringBuilder stringBuilder = new StringBuilder("[");
            for (int i = 0; i < types.length; i++) {
                float diviseur = types.length;
                float dividende = i;
                // Progress is the share of types already started, e.g. with 4 types it goes 0, 25,
                // 50, 75; 100 is never published.
                float resu = (dividende/diviseur)*100;

                this.publishProgress((int) resu);

                texts[i] = donwloadData(types[i].toString(), dateOffice, currentOffice.getZone());

                if (texts[i] == null) {
                    // Falls back to the ROMAIN zone when the office's own zone returns nothing.
                    texts[i] = donwloadData(types[i].toString(), dateOffice, Office.ZONE.ROMAIN);
                }
                // The retry link is stored only when no earlier copy of the day exists, as the
                // office's text, so that the page shows it. Otherwise the earlier copy is kept.
                if (texts[i] == null && !hasOffice) {
                    texts[i] = "{" + JSONObject.quote(types[i].toString()) + ":" + JSONObject.quote(Office.messageEchecTelechargement) + "}";
                } else if (texts[i] == null) {
                    texts[i] = String.valueOf(storedTexts.opt(i));
                }

                if (i != 0) {
                    stringBuilder.append(",");
                }
                stringBuilder.append(texts[i]);
            }
            stringBuilder.append("]");

            if  (bdoc!=null) {
                // Overwrites any earlier copy of the day with the new array, one element per type
                // in Office.TYPE order.
                bdoc.set(dateOffice,stringBuilder.toString());
            }
        }

        String currentOfficeDate = currentOffice.getDate();
        // Whether the texts were just downloaded or already stored, the current office gets them
        // when this is its date.
        if (currentOfficeDate!=null && dateOffice!=null && currentOfficeDate.contentEquals(dateOffice)) {
            if  (bdoc!=null) {
                String lastValeur = bdoc.get(currentOffice.getDate(),"");
                if (lastValeur!=null) {
                    currentOffice.setAllTexts(lastValeur);
                }
            }
        }

        return 1L;
    }
    /**
     * Runs once on a Timer thread about 5 seconds after the call; the timer cancels itself at the
     * start of that run.
     */
    public void             AutoEffacementOffice          () {
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override public void run() {
                t.cancel();
                if (bdoc!=null) {
                    Set<String> keys = bdoc.getKeys();
                    Set<String> toDelete = new HashSet<>();
                    if (!keys.isEmpty()) {
                        GregorianCalendar dateLimite = new GregorianCalendar();
                        // The limit is now minus (auto-delete days + 1), e.g. a setting of 7
                        // removes days more than 8 days old.
                        dateLimite.add(Calendar.DATE,-prefValues.getPrefAutoDelete()-1);
                        for (String key : keys) {
                            try {
                                Calendar cal1 = Calendar.getInstance();
                                // Keys that do not parse as dates only log a stack trace and are
                                // kept.
                                cal1.setTime(Office.DateFormatter.parse(key));
                                if (cal1.before(dateLimite) && !key.equals(dateOffice)) {
                                    toDelete.add(key);
                                }
                            } catch (ParseException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                    // Deletion happens after the scan rather than while iterating the key set.
                    if (!toDelete.isEmpty()) {
                        for (String key:toDelete) {
                            bdoc.remove(key);
                        }
                    }
                }
            }
        },5000);
    }

    //--Connection internet-------------------------------------------------------------------
    private String          donwloadData                (String type, String date, @NonNull Office.ZONE zone) {

        // The URL is the API prefix from settings followed by the type, the date and the zone,
        // separated by "/".
        final String urlLien = prefValues.getPrefApiUrl()  + type + "/" + date + "/" + zone.toString();

        InputStream jsonStream;

        StringBuilder buffer = new StringBuilder();
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;

        try {
            URL url = new URL(urlLien);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            // HttpURLConnection throws an IOException here for error status codes, which returns
            // null and so leads to the fallbacks in downloadOffice.
            jsonStream = urlConnection.getInputStream();

            if (jsonStream == null) {return null;}

            reader = new BufferedReader(new InputStreamReader(jsonStream));

            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
                buffer.append("\n");
            }

            // Lines are joined with "\n"; an empty body counts as no data.
            return buffer.length() == 0 ? null : buffer.toString();

        } catch(IOException e)      {
            return null;
        } finally   {
            // Both cleanups run on success and on failure.
            if (urlConnection != null) { urlConnection.disconnect(); }
            if (reader        != null) { try { reader.close(); } catch (final IOException ignored) { /**/ }}
        }
    }
}
