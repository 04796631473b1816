/*
 * Starts the main activity on SAMPLE_DATE and prints the toolbar title, the date menu item and
 * four header texts. It then saves, for each tab, the HTML its WebView last received through
 * loadDataWithBaseURL, as Robolectric's shadow recorded it. Only the tab whose user-visible hint
 * is set has a text excerpt printed. NATIVE graphics mode lets the decor view draw real pixels
 * into the bitmap.
 */
package com.quaderio.breviaires;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.quaderio.breviaires.fragments.TabFragment;
import com.quaderio.breviaires.office.Office;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, run by the README's command and kept out of the test run: the app on the sample
 * day, served by the AELF stand-in. Prints what the first screen shows and writes each tab's HTML
 * and a PNG of the window under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        BreviaireActivity activity = startApp(SAMPLE_DATE).get();
        File out = new File("target/start");
        // The result of mkdirs is ignored, so an existing directory is reused. Files are
        // overwritten on each run.
        out.mkdirs();
        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle()
                + " | " + activity.toolbar.getMenu().findItem(R.id.date).getTitle());
        int[] header = {R.id.toolbar_titre, R.id.toolbar_sous_titre, R.id.psautier, R.id.toolbar_degre};
        for (int id : header) {
            System.out.println("Header: " + ((TextView) activity.findViewById(id)).getText());
        }
        for (TabFragment tab : tabs(activity)) {
            String html = shadowOf(tab.webView).getLastLoadDataWithBaseURL().data;
            // Each file is named after the Office.TYPE found from the tab's "Index" argument,
            // giving one file per office.
            try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(out, Office.TYPE.get(tab.getArguments().getInt("Index")) + ".html")), "UTF-8")) {
                w.write(html);
            }
            if (tab.getUserVisibleHint()) {
                // (?s) lets the style and script blocks span lines so they are dropped whole.
                // Remaining tags become spaces and whitespace runs collapse to one space. At most
                // 600 characters are then printed.
                String text = html.replaceAll("(?s)<style.*?</style>|<script.*?</script>", "").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
                System.out.println("Page: " + text.substring(0, Math.min(600, text.length())));
            }
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the whole window is captured at full
        // scale.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, "window.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Written: " + out.getAbsolutePath());
    }
}
