/*
 * Shows one tab of a paged office reader: each instance renders HTML in a WebView inside a
 * NestedScrollView, and the "Index" argument picks its slot in the static arrays and its Office
 * type. updateContent stores the Office and posts this index's stored runnable to the shared
 * update handler, which reloads the WebView with the formatted text. Auto scroll runs on static
 * state shared by all instances: AutoScrollViewStart sends a message, CustomHandler posts the
 * runnable registered for indexVisible, and that runnable reschedules itself while the preference
 * stays on. After each page load the scroll position is restored from saved state or from myPos,
 * and link clicks go to the host activity through onTabFragmentEvent.
 */
package com.quaderio.breviaires.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quaderio.breviaires.BreviaireActivity;
import com.quaderio.breviaires.PrefListItem.PlItem;
import com.quaderio.breviaires.R;
import com.quaderio.breviaires.office.Office;
import com.quaderio.breviaires.office.WebviewInterface;
import com.quaderio.breviaires.settings.PrefValues;
import com.quaderio.breviaires.settings.WebViewSettings;

import java.lang.ref.WeakReference;

public class TabFragment extends Fragment {

    /**
     * Message codes sent as msg.what; only the WITHEVENT code makes CustomHandler also tell the
     * activity that auto scroll has started.
     */
    public static final int STARTAUTOSCROLL_WITHOUTEVENT = 1;
    public static final int STARTAUTOSCROLL_WITHEVENT = 2;

    // Container Activity must implement this interface
    public interface onTabFragmentEvent {

        /**
         * Its return value becomes the return of shouldOverrideUrlLoading(WebResourceRequest), so
         * true stops the WebView from loading the URL itself.
         */
        boolean onTabFragmentClickEvent (String url);

        /**
         * Called with true by CustomHandler for STARTAUTOSCROLL_WITHEVENT, and with false by the
         * auto scroll runnable once the preference is off.
         */
        boolean onDefilAuto (Boolean bdefil);
    }

    /**
     * Shared by all instances and replaced by each instance set up with auto scroll enabled; while
     * it is null, AutoScrollViewStart returns false.
     */
    static Handler mAutoScrollHandler;
    /**
     * One slot per tab index, eight in all, so "Index" must lie between 0 and 7 or the store in
     * onActivityCreated throws ArrayIndexOutOfBoundsException.
     */
    public static Runnable []TabUpdateContentRunnableCode = {null, null, null, null, null, null, null, null};

    static Handler mUpdateHandler = null;
    /**
     * Pending {x, y} scroll position per tab index; a y of 0 means nothing to restore, and both
     * onPageFinished and scrollTo reset it after use.
     */
    public static int[][] myPos = {{0,0},{0,0},{0,0},{0,0},{0,0},{0,0},{0,0},{0,0}};
    public static Runnable[] TabAutoScrollRunnableCode = {null, null, null, null, null, null, null, null};
    /**
     * Index of the tab last made visible; CustomHandler uses it to choose which auto scroll
     * runnable to post, whichever instance owns the handler.
     */
    static int indexVisible=0;
    /**
     * Stays 0 until the FAB is first hidden, when animateFab computes it once from the FAB height.
     */
    private int mFabTranslationSize = 0;
    private boolean mFabIsVisible = true;
    private View mFab;
    private ActionMode actionMode;
    private ActionMode.Callback actionModeCallback;

    boolean mAutoScrollUnable = false;
    /**
     * True while a finger is down (set by the touch listener); the auto scroll runnable keeps
     * rescheduling but does not move during a pause.
     */
    boolean mAutoScrollPause = false;
    boolean mCurrentViewVisible = false;

    private PrefValues mPrefValues;

    public WebViewSettings webViewSettings;

    /**
     * Kept only so the first onPageFinished can restore the saved scroll position; it is set to
     * null after that single use.
     */
    Bundle m_savedInstanceState = null;


    public static onTabFragmentEvent event;
    private Office office;

    public WebView webView ;
    Runnable updateContentRunnable;
    public NestedScrollView nestedScrollView;

    Runnable mAutoScrollRunnableCode;
    View view;

    public ScaleGestureDetector mScaleDetector;

    private Context mContext;

    int index = 0 ;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;

        // The static event field is overwritten by every attach, so it always points at the most
        // recently attached activity.
        try {
            event = (TabFragment.onTabFragmentEvent) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement onSomeEventListener");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       return inflater.inflate(R.layout.tab_fragment, container, false);
    }

    @SuppressLint("AddJavascriptInterface")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        m_savedInstanceState = savedInstanceState;
        view = getView();

        if (view != null) {

            ScaleListener scalelistener = new ScaleListener();
            mScaleDetector  = new ScaleGestureDetector(getContext(), scalelistener);

            mFabTranslationSize = 0 ;
            Activity activity = getActivity();
            if (activity != null)
            {
                mFab = activity.findViewById(R.id.fab);
                PrefValues prefvalues = new PrefValues(mContext);
                boolean prefFab = prefvalues.getPrefFab();
                // mFabIsVisible follows the preference so that animateFab, which only acts on a
                // change of state, starts from the right state.
                if (!prefFab) {
                    mFab.setVisibility(View.GONE);
                    mFabIsVisible = false;
                }
                else {
                    mFab.setVisibility(View.VISIBLE);
                    mFabIsVisible = true;
                }
            }


            nestedScrollView = view.findViewById(R.id.nscrollView);
            mPrefValues = new PrefValues(getActivity().getApplicationContext());

            if (nestedScrollView != null) {
                // Night mode uses a transparent background; otherwise the image preference is
                // applied, falling back to the paper drawable when it is null or AUCUN.
                if (mPrefValues.isPrefModeNuit()) {
                    nestedScrollView.setBackgroundResource(R.color.trans);
                } else {
                    PlItem plItemBackground = mPrefValues.getPrefBrevBackground();
                    if ((plItemBackground == null) || (plItemBackground.type == PlItem.PLITYPE.AUCUN)) {
                        nestedScrollView.setBackgroundResource(R.drawable.backgroung_papert);
                    } else
                        plItemBackground.manageImage(mContext, nestedScrollView);
                }


            /*Listener to detect pinch to zoom*/
            nestedScrollView.setOnTouchListener(new localOnTouchListerner());

                // Nested scrolling is tied to the auto action bar preference, so scroll events
                // reach the parent layout only when that option is on.
                nestedScrollView. setNestedScrollingEnabled(mPrefValues.getPrefActionBarAuto());
                nestedScrollView. setSmoothScrollingEnabled(true);

                nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        // Scrolling down hides the FAB unless auto scroll is running; any other
                        // change, including a horizontal-only one, shows it.
                        if (scrollY > oldScrollY) {
                            if (!mPrefValues.getPrefDefilAuto()) {
                                animateFab(false);
                            }
                        } else {
                            animateFab(true);
                        }
                    }
                });

            }

            webView = view.findViewById(R.id.nav_webView);
            Bundle args = getArguments();

            if ((webView != null) && (args != null)) {

                // This index selects the slot in the static arrays and the Office type used by the
                // update runnable.
                index = args.getInt("Index");

                webView.setWebViewClient(new MWebViewClient());

                // setUserVisibleHint may already have run before the view existed; if so, this tab
                // becomes the visible index now.
                if (mCurrentViewVisible)
                    indexVisible = index;

                webViewSettings = new WebViewSettings(mContext);
                webViewSettings.init(webView);
                WebviewInterface mywebviewinterface = new WebviewInterface (mContext);
                webView.addJavascriptInterface(mywebviewinterface, "AndroidInterface");

                String data = args.getString("Text");
                // Four line breaks are appended to the text, and the asset base URL makes relative
                // references resolve inside the app's assets folder.
                if (data!=null && data.length()>0)
                webView.loadDataWithBaseURL("file:///android_asset/" , data + "<br><br><br><br>","text/html", "UTF-8", null);


                updateContentRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Without an Office nothing is loaded; a null text shows a toast, and an
                        // empty text is replaced by one space before loading.
                        if (office != null) {

                            String content = office.getFormatedTextString(Office.TYPE.get(index));
                            if (content != null) {
                                if (content.length() == 0)
                                    content = " ";
                                if (webView != null)
                                    webView.loadDataWithBaseURL("file:///android_asset/", content + "<br><br><br><br>", "text/html", "UTF-8", null);
                            } else {
                                Toast.makeText(mContext, "Echec affichage office", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                };

                // Stored by index so updateContent can post it, and the static update handler is
                // replaced by each new instance, since any of them can post it.
                TabUpdateContentRunnableCode[index] = updateContentRunnable;
                mUpdateHandler = new CustomHandler(this);

                // Only when auto scroll is enabled in the preferences are the runnable and
                // mAutoScrollHandler created.
                if (mPrefValues.getPrefDefilAutoUnable()) {
                    /*Autoscroll Runnable*/
                    mAutoScrollRunnableCode = new Runnable() {
                        @Override
                        public void run() {
                            if (mCurrentViewVisible) {
                                if (mPrefValues.getPrefDefilAuto()) {
                                    if (!mAutoScrollPause && (nestedScrollView != null)) {
                                        // Each tick moves one pixel down.
                                        nestedScrollView.smoothScrollTo(nestedScrollView.getScrollX(), nestedScrollView.getScrollY() + 1);
                                        // A bottom of 0 means the content has no height yet, so
                                        // the end check is skipped; once it is reached, the
                                        // preference goes off and the next tick calls
                                        // onDefilAuto(false) and stops rescheduling.
                                        int horizontalBottom = nestedScrollView.getChildAt(0).getBottom();
                                        // Stop auto scrolling once the end of the content is reached
                                        if ((horizontalBottom != 0) && (horizontalBottom <= (nestedScrollView.getHeight() + nestedScrollView.getScrollY()))) {
                                            mPrefValues.setPrefDefilAuto(false);
                                        }
                                    }
                                    // The delay is 2000 divided by the speed preference, in
                                    // milliseconds: speed 4 gives one pixel every 500 ms; if the
                                    // tab is not visible, nothing is reposted and the loop ends.
                                    mAutoScrollHandler.postDelayed(mAutoScrollRunnableCode, 2000 / mPrefValues.getPrefDefilVitesse());
                                } else {
                                    event.onDefilAuto(false);
                                }
                            }
                        }
                    };

                    TabAutoScrollRunnableCode[index] = mAutoScrollRunnableCode;
                    mAutoScrollHandler = new CustomHandler(this);
                }
            }

        }
    }



    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        /*Save scroll position*/
        if (nestedScrollView != null) {
            int[] myPosArray = new int[2];
            // Saved under the key that onPageFinished reads back after the view is recreated.
            myPosArray[0] = nestedScrollView.getScrollX();
            myPosArray[1] = nestedScrollView.getScrollY();
            outState.putIntArray("ARTICLE_SCROLL_POSITION", myPosArray);
        }
    }


    /**
     * Zoom values are integers floored at 100; onScale returns false so the detector's factor
     * stays relative to the gesture start: an initial zoom of 120 with factor 1.5 gives 180, and
     * factor 0.5 gives 60, raised to 100.
     */
    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private int initialZoom;
        private int newZoom;
        private int lastZoom = 100;
        @Override
        public boolean onScale(@NonNull ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            newZoom = (int)(initialZoom*factor);
            if (newZoom < 100)
                newZoom = 100;
            Log.d(BreviaireActivity.TAG, "pinch scaling factor: " + factor +
                    "; new zoom: " + newZoom);
            // The WebView zoom is only reset when the value really changed since the last scale
            // event.
            if (newZoom != lastZoom) {
                webViewSettings.setCurrentZoom(newZoom);
            }
            lastZoom = newZoom;

            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            initialZoom = webViewSettings.getCurrentZoom();
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            // The new zoom is stored in the preferences once, at the end of the gesture, and only
            // if it differs from the starting zoom.
            if (initialZoom != newZoom) {
                webViewSettings.prefValues.setPrefZoom(newZoom);
            }
        }
    }


    /**
     * Relies on onActivityCreated having run for this index: mUpdateHandler is null before then
     * and the runnable slot is unset.
     */
    public void updateContent(@NonNull Office office) {
        this.office = office;
        mUpdateHandler.post(TabUpdateContentRunnableCode[index]);
    }



    private void animateFab (boolean show){
        if (show && !mFabIsVisible)  {
            // Move FAB back to its original position.
            mFabIsVisible = true;
            if (mFab != null)
                mFab.animate().translationY(0f);
        } else if (!show && mFabIsVisible) {
            // Hide FAB by moving it to the bottom.
            mFabIsVisible = false;
            if (mFabTranslationSize == 0)
                mFabTranslationSize = mFab.getHeight() + ((int) getResources().getDimension(R.dimen.standard_12)*2);
            if (mFab != null)
                mFab.animate().translationY(mFabTranslationSize);
        }
    }


    private void scrollTo( final NestedScrollView scrollView, final int[] position ) {

        // A y of 0 is treated as no position; the delayed scroll clears myPos for the index
        // captured when it was scheduled.
        if (position[1] != 0)
        {
            final int x = position[0];
            final  int y = position[1];
            final int currentIndex = index;
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(x,y);
                    // remove previous position
                    myPos[currentIndex][0] = 0;
                    myPos[currentIndex][1] = 0;
                }
            }, 400);

        }
    }



    /** Called when the user swipes in or out of the this fragment's item. */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mCurrentViewVisible = isVisibleToUser;

        // Becoming visible records this index and restarts auto scroll with the activity notified;
        // mPrefValues is null until onActivityCreated has run.
        if (mCurrentViewVisible) {
            indexVisible = index;
            if ((mPrefValues != null) && (mPrefValues.getPrefDefilAuto() == true)) {
                AutoScrollViewStart(STARTAUTOSCROLL_WITHEVENT);
            }
        }
    }

    private class localOnTouchListerner implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            boolean prefPinchToZoom = mPrefValues.getPrefPinchToZoom();
            boolean result = false;

            // Gestures with more than one finger go to the scale detector and are consumed;
            // single-finger touches return false so the scroll view scrolls normally.
            if ((event.getPointerCount() > 1) && prefPinchToZoom) {
                mScaleDetector.onTouchEvent(event);
                result = true;
            }
            // Any action except UP and CANCEL pauses auto scroll, so it resumes when the finger
            // lifts.
            mAutoScrollPause = (event.getAction() != MotionEvent.ACTION_UP) && (event.getAction() != MotionEvent.ACTION_CANCEL);

            return result;
        }
    }

    /**
     * Holds the fragment weakly, so a message that arrives after the fragment is collected does
     * nothing.
     */
    private static class CustomHandler extends Handler {
        private final WeakReference<TabFragment> mFragment;

        public CustomHandler(TabFragment fragment) {
            mFragment = new WeakReference<TabFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TabFragment fragment = mFragment.get();
            if (fragment != null) {
                mAutoScrollHandler.post(TabAutoScrollRunnableCode[indexVisible]);
                if (STARTAUTOSCROLL_WITHEVENT == msg.what) {
                    event.onDefilAuto(true);
                }
            }
        }
    }

    private class MWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // This older overload loads the link in the same WebView, while the WebResourceRequest
            // overload hands it to the activity.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // A position from saved state wins over the one kept in myPos, for the first page only.
            if (m_savedInstanceState != null) {
                int[] myPosArray = m_savedInstanceState.getIntArray("ARTICLE_SCROLL_POSITION");
                if (myPosArray != null) {
                    scrollTo(nestedScrollView, myPosArray);
                }
                // Cleared so that later page loads restore from myPos instead.
                m_savedInstanceState = null;

            } else if (myPos[index][1] != 0) {
                scrollTo(nestedScrollView, myPos[index]);
                // y is cleared at once as well, so a reload before the delayed scroll runs does
                // not schedule it twice.
                myPos[index][1] = 0;
            }
        }


        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, @NonNull WebResourceRequest request) {
            return ManageClick(request.getUrl().toString());
        }
    }

    /** Asks the auto scroll handler to start scrolling the visible fragment. */
    static public boolean AutoScrollViewStart(int withEvent) {
        // The message's what is withEvent; without a handler no message is sent and false is
        // returned.
        if (mAutoScrollHandler != null)
            return mAutoScrollHandler.sendEmptyMessage(withEvent);
        return false;
    }


    /**
     * Whatever the activity returns decides whether the WebView skips loading the link.
     */
    boolean ManageClick(String href) {
        return event.onTabFragmentClickEvent(href);
    }

}
