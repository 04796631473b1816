package com.quaderio.breviaires;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.quaderio.breviaires.fragments.TabFragment;
import com.quaderio.breviaires.stubs.AelfServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the AELF stand-in over the sample data in stubs/aelf, points the app's setting at it, and
 * starts the activity the way Android does, on the sample day.
 */
public abstract class AppTestBase {

    public static final String SAMPLE_DATE = "2026-12-17";

    protected AelfServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = AelfServer.start(new File("stubs/aelf"), 0);
        app = RuntimeEnvironment.getApplication();
        prefs().edit()
                .putString("pref_api_url", server.baseUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Starts the activity on the given day, as after a recreation that kept that date. */
    protected ActivityController<BreviaireActivity> startApp(String date) {
        Bundle saved = new Bundle();
        saved.putString("CURRENT_DATE", date);
        ActivityController<BreviaireActivity> controller = Robolectric.buildActivity(BreviaireActivity.class)
                .create(saved).start().postCreate(saved).resume().visible();
        waitForDownload(controller.get());
        return controller;
    }

    /** Runs the main looper until the loading overlay is gone, the download being over. */
    protected static void waitForDownload(BreviaireActivity activity) {
        View overlay = activity.findViewById(R.id.loadingOverlay);
        long end = System.currentTimeMillis() + 20000;
        do {
            idle();
        } while (overlay.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end);
        idle();
    }

    /** The office pages that the pager holds. */
    protected static List<TabFragment> tabs(BreviaireActivity activity) {
        List<TabFragment> tabs = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TabFragment) tabs.add((TabFragment) fragment);
        }
        return tabs;
    }

    protected static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
