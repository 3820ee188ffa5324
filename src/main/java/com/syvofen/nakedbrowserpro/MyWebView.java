/*
 * A WebView for one browser tab that turns raw touch streams into configurable gestures and routes
 * each one to a numbered action in runGestureAction. The gestures are double-tap drags, two-finger
 * swipes, edge and corner swipes, and taps on the bottom hotspots. Action numbers come from string
 * preferences on NakedBrowserProActivity. Navigation entry points (loadUrl, goBack, goForward)
 * first pass the target URL through applySiteRule, which sets the user agent, JavaScript and image
 * loading, and then delegate to WebView. Hidden WebView internals are reached by reflection:
 * zoomStrategy and zoomMode start at -1, the first call probes up to three lookups in order and
 * records the result, then recurses once with the chosen path. Static fields, including activity,
 * timer state and the raw touch extent, are shared by every instance, and each constructor
 * overwrites activity.
 */
package com.syvofen.nakedbrowserpro;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ZoomButtonsController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import unnamed.WebViewLongClickListener;
import unnamed.ZoomListener;
import unnamed.SiteOption;
import unnamed.SiteOptions;
import unnamed.BrowserTab;

public final class MyWebView extends WebView {

    /**
     * Tab backing this view; touch and navigation code writes its flags (complete, hasPicture,
     * suspended, scriptEnabled, needsReload and others) as pages load and gestures run.
     */
    private BrowserTab				tab;

    /**
     * Shared by all instances and replaced by each new constructor call, so the static helpers
     * openMailto, openFileUrl and openFtp start activities through the latest one.
     */
    private static NakedBrowserProActivity	activity;
    /**
     * Static because WebView timers are paused and resumed for all WebViews at once; pauseTimers
     * and resumeTimers only call through when this flag actually flips.
     */
    private static boolean			timersRunning = false;
    // raw extent of the current touch, used to tell a tap from a drag
    private static float			maxRawX, minRawX, maxRawY, minRawY;
    /**
     * Single-finger code fills min/max/current/start with raw screen coordinates, while two-finger
     * code fills them and the *2 values with view coordinates from getX/getY. start* marks the
     * origin of the current swipe segment and is moved after each fired action, so one long drag
     * can fire again. The down/up pairs keep the previous tap for the double-tap test and start at
     * -100, outside the view.
     */
    private float					minX, maxX, minY, maxY, currentX,
    									currentY, minX2, maxX2, minY2, maxY2,
    									currentX2, currentY2, downX = -100,
    									downY = -100, upX = -100, upY = -100,
    									startX, startY, startX2, startY2, prevX, prevY;
    /**
     * edgeGesture means the down landed in the top, left or bottom edge band. actionConsumed makes
     * runGestureAction ignore further actions until the next ACTION_DOWN. The three *ActionPending
     * flags are set by actions 13, 14 and 17 and turned into handler messages or hotspot callbacks
     * on ACTION_UP.
     */
    private boolean					hotspotSuppressed, edgeGesture, topMenuOpen, sideMenuOpen,
    									actionConsumed, twoFingerVerticalDone,
    									twoFingerHorizontalDone, zoomActive,
    									multiTouch, topMenuActionPending, touchSimulating,
    									topMenuPending, menuBarActionPending, bottomMenuActionPending;
    /**
     * Time of the most recent ACTION_DOWN, updated after the double-tap test, so elapsed-time
     * checks during a gesture measure from the current down.
     */
    protected long					previousDownTime;
    /**
     * Used only by the "2" menu-gesture modes: a pull opens its menu only if it comes less than
     * 900 ms after the time copied into *PrevTime on the previous ACTION_UP.
     */
    private long					sideMenuTime, sideMenuPrevTime, topMenuTime,
    									topMenuPrevTime;
    /**
     * zoomStrategy: -1 not probed, 0 plain zoomIn/zoomOut, 1 fields on WebView itself, 2
     * mZoomManager on WebView, 3 the zoom manager inside mProvider.
     */
    private int						touchAction, zoomStrategy = -1;

    public long downTime;


    /**
     * Reset to 0 on every ACTION_DOWN and set to 1 when that down completes a double tap; drag
     * states are entered from ACTION_MOVE.
     */
    public int gestureState; // -1:raising -- 0:normal -- 1:dt -- 2:dt-swipe(no-up) -- 3:swipe-to-close-tab -- 4:dt-swipe(done)

    /**
     * Milliseconds that must pass after the down before a double-tap horizontal drag fires its
     * action; -1 above API 18 lets any elapsed time pass.
     */
    private static int gestureThreshold = 99;

    /**
     * Which path zoomToScale uses: -1 not probed, 0 JavaScript zoom script, 1 setNewZoomScale on
     * WebView, 2 setZoomScale on mZoomManager, 3 setZoomScale on the provider's zoom manager.
     */
    public static int zoomMode = -1;

    static {
	    // Method and field lookups that do not depend on an instance run once, when the class
	    // loads.
	    initReflection();
       if( Build.VERSION.SDK_INT > 18 ) gestureThreshold = -1;
    }

    /**
     * Name (not the full string) of the last user agent applied; starting empty makes the first
     * non-empty name differ and get applied.
     */
    protected String userAgent = "";

    /**
     * Configures focus, click and long-click behaviour, then tries to force user scaling and clear
     * a user-agent-profile field by reflection.
     */
    public MyWebView(NakedBrowserProActivity activity,BrowserTab tab) {
        super(activity);
        // Above API 20 the view draws into a hardware layer.
        if( Build.VERSION.SDK_INT > 20 ) setLayerType(View.LAYER_TYPE_HARDWARE,null);
        MyWebView.activity = activity;
        this.tab = tab;

        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        setHapticFeedbackEnabled(true);
        setLongClickable(true);
       if( Build.VERSION.SDK_INT > 15 ) {
           // The custom long-click listener is attached only from API 16 on; over-scroll glow is
           // turned off only above API 20.
           setOnLongClickListener(new WebViewLongClickListener(MyWebView.this));
           if( Build.VERSION.SDK_INT > 20 ) setOverScrollMode(View.OVER_SCROLL_NEVER);
       }

        applyUserScalable();
        clearUaprofField();
    }

    public static BrowserTab getTab(MyWebView target) {
        return target.tab;
    }

    /**
     * Returns "x" when there is no history entry, so applySiteRule always receives a non-null
     * string.
     */
    private String urlOf(WebHistoryItem item) {
        return item == null? "x" : item.getUrl();
    }

    /**
     * Runs the action whose number the caller read from preferences; numbers with no case, such as
     * 0 or 19, do nothing. Most actions set actionConsumed, which blocks every later call until
     * the next ACTION_DOWN. The zoom actions 1 and 2 set zoomActive instead, so a continuing drag
     * can repeat them. horizontal chooses a stepped zoom around the gesture start over a plain
     * zoomIn/zoomOut.
     */
    private void runGestureAction(int gestureAction,boolean horizontal) {
        if( !actionConsumed ) {
            switch (gestureAction) {
                case 1:{
                    if( horizontal ){
                        // zoomStep reads zoomCenterX/Y before this call sets them to
                        // startX/startY, so the step uses the previous centre (for example the
                        // double-tap point saved on ACTION_DOWN). The new value serves the next
                        // step.
                        zoomStep(true);
                        zoomCenterX = startX;
                        zoomCenterY = startY;
                    }else{
                        zoomBy(true);
                    }
                    zoomActive = true;
                    break;}
                case 2:{
                    if( horizontal ){
                        zoomStep(false);
                        zoomCenterX = startX;
                        zoomCenterY = startY;
                    }else{
                        zoomBy(false);
                    }
                    zoomActive = true;
                    break;}
                case 3: {
                    // Above API 18 the synthetic touch sequence is sent before the action runs.
                    if (Build.VERSION.SDK_INT > 18) simulateTouchSequence();
                    pageUp(true);
                    // Paging to the top also opens the top menu when the touch began within
                    // swipeDistance of the screen top.
                    if (downY - NakedBrowserProActivity.screenTop < NakedBrowserProActivity.swipeDistance)
                        activity.showTopMenu(false);
                    actionConsumed = true;
                    break;
                }
                case 4: {
                    if (Build.VERSION.SDK_INT > 18) simulateTouchSequence();
                    pageDown(true);
                    actionConsumed = true;
                    break;
                }
                case 5: {
                    if (Build.VERSION.SDK_INT > 18) simulateTouchSequence();
                    activity.openMenu();
                    actionConsumed = true;
                    break;
                }
                case 6:{
                    activity.showMessage("Tab closed by gesture.");
                    // Closes the current tab by index, then asks the activity to refresh its tab
                    // display with no delay.
                    activity.closeTab(NakedBrowserProActivity.currentTabIndex);
                    NakedBrowserProActivity.scheduleTabUpdate(0L);
                    actionConsumed = true;
                    break;}
                case 7:{
                    // Cases 7 and 8 go through toggleFullscreen, which also sets actionConsumed.
                    toggleFullscreen(true);
                    break;}
                case 8:{
                    toggleFullscreen(false);
                    break;}
                case 9: {
                    if (Build.VERSION.SDK_INT > 18) simulateTouchSequence();
                    activity.showMessage("Navigate back by gesture.");
                    activity.goBackInTab();
                    actionConsumed = true;
                    break;
                }
                case 10: {
                    if (Build.VERSION.SDK_INT > 18) simulateTouchSequence();
                    activity.showMessage("Navigate forward by gesture.");
                    activity.goForwardInTab();
                    actionConsumed = true;
                    break;
                }
                case 11: {
                    pageUp(false);
                    break;
                }
                case 12: {
                    pageDown(false);
                    break;
                }
                case 13: {
                    if (Build.VERSION.SDK_INT > 18) simulateTouchSequence();
                    activity.showMenuBar();
                    menuBarActionPending = true;
                    actionConsumed = true;
                    topMenuPending = true;
                    break;
                }
                case 14: {
                    if (Build.VERSION.SDK_INT > 18) simulateTouchSequence();
                    activity.showTopMenu(false);
                    topMenuActionPending = true;
                    actionConsumed = true;
                    topMenuPending = true;
                    break;
                }
                case 15:{
                    // Re-applies the current scale, which triggers the layout change that
                    // zoomToScale makes for its mode; failures are ignored.
                    try{zoomToScale(getScale(),true);}catch( Exception e ){}
                    break;}
                case 16:{
                    activity.openInBackground(tab.url,tab.title);
                    break;}
                case 17:{
                    if (Build.VERSION.SDK_INT > 18) simulateTouchSequence();
                    bottomMenuActionPending = true;
                    actionConsumed = true;
                    topMenuPending = true;
                    break;}
                case 18:{
                    activity.stopOrReload();
                    activity.showMessage("Stop/reload by gesture.");
                    break;}
                case 20:{
                    activity.runCommand(407);
                    activity.showMessage("Tab close undo by gesture.");
                    break;}
                case 21: {
                    if (Build.VERSION.SDK_INT > 18) simulateTouchSequence();
                    activity.showSideMenu(true);
                    // After the side menu opens, tab 0 is selected.
                    activity.selectTab(0);
                    actionConsumed = true;
                    topMenuPending = true;
                    break;
                }
                case 30:{
                    // Every case that sets topMenuPending (13, 14, 17, 21) makes ACTION_MOVE
                    // swallow the drag until the finger moves back down by dismissDistance.
                    activity.showTabOverview();
                    actionConsumed = true;
                    break;}
                default:break;
            }
        }
    }

    /**
     * Does nothing unless initSetProperty has found the hidden setProperty method; exceptions from
     * the call are dropped.
     */
    public static void invokeSetProperty(WebSettings settings,String key,String value) {
        if( setPropertyMethod != null )
            try{setPropertyMethod.invoke(settings,key,value);}catch( Exception e ){}
    }

    /**
     * Filled by initSetProperty: the public WebSettings method on API 11–15, the
     * WebSettingsClassic method from API 16; null when absent.
     */
    private static Method setPropertyMethod;

    /**
     * Calls the hidden link-prefetch setter found in initReflection, if any; exceptions are
     * dropped.
     */
    public static void invokeLinkPrefetch(WebSettings settings,boolean enabled) {
        if( linkPrefetchMethod != null )
            try{linkPrefetchMethod.invoke(settings,enabled);}catch( Exception e ){}
    }

    private static Method linkPrefetchMethod;

    /**
     * Decides whether a swipe of this length is too short to fire. Actions 5, 6, 11 and 12 need at
     * least swipeDistance. Any other action is skipped only while nothing has zoomed or fired yet
     * and the travel is under half of cornerSize. Example: cornerSize 80 and travel 30 gives 30 <
     * 40, so it is skipped; once zoomActive is set, the same 30 passes.
     */
    private boolean shouldSkipAction(int action,float distance) {
        distance = Math.abs(distance);
        if( (action == 5 || action == 6 || action == 11 || action == 12) && distance<NakedBrowserProActivity.swipeDistance )
            return true;
        return !zoomActive && !actionConsumed && distance<NakedBrowserProActivity.cornerSize/2;
    }

    /**
     * The scheme test uses lowercaseUrl, but the intent carries the original url. Returns true
     * only when an activity actually started; with no email app it shows a message and returns
     * false, so loadUrl then loads the URL itself.
     */
    public static  boolean openMailto(final String url,String lowercaseUrl) {
        if( lowercaseUrl.startsWith("mailto:") ){
            Intent i = new Intent(Intent.ACTION_SENDTO,Uri.parse(url));
            // Clearing the component leaves the intent implicit, so the system picks the handler.
            i.setComponent(null);
            try {
                activity.startActivity(i);
                return true;
            }catch( ActivityNotFoundException e ){
                activity.showMessage("No email app found.");
            }
        }
        return false;
    }

    /**
     * Offsets the current history index by steps and returns null when the result falls outside
     * the list. Example: current index 0 with steps -1 gives -1, so null.
     */
    private WebHistoryItem historyItemAt(int steps) {
        WebBackForwardList history = copyBackForwardList();
        final int index = history.getCurrentIndex() + steps;
        return index > -1 && index < history.getSize()? history.getItemAtIndex(index) : null;
    }

    public static boolean openFileUrl(final String url,String lowercaseUrl) {
        if( lowercaseUrl.startsWith("file:///") )
            if( new File(url.substring(7)).isDirectory() ){
                Intent i = new Intent("android.intent.action.GET_CONTENT");
                i.setDataAndType(Uri.parse(url),"file/*");
                i.setComponent(null);
                try {
                    activity.startActivity(i);
                    return true;
                }catch( ActivityNotFoundException e ){
                    activity.showMessage("No file manager app found.");
                }catch( Exception e ){
                    activity.showMessage("No file access?");
                }
            }
        return false;
    }

    /**
     * Below API 11 no lookup is tried and the field keeps its value. Any reflection failure leaves
     * it null. The return value tells whether invokeSetProperty can work.
     */
    public static boolean initSetProperty() {
        try {
            if( Build.VERSION.SDK_INT >= 11 )
                if( Build.VERSION.SDK_INT < 16 )
                    setPropertyMethod = WebSettings.class.getMethod("setProperty",String.class,String.class);
                else
                    setPropertyMethod = MyWebView.class.getClassLoader()
                        .loadClass("android.webkit.WebSettingsClassic")
                        .getMethod("setProperty",String.class,String.class);
        }catch( Exception e ){
            setPropertyMethod = null;
        }
        return setPropertyMethod != null;
    }

    /**
     * Builds an action-less intent with the BROWSABLE category so an app registered for the ftp
     * URL can claim it; returns false when none exists.
     */
    public static boolean openFtp(final String url,String lowercaseUrl) {
        if( lowercaseUrl.startsWith("ftp://") ){
            Intent i = new Intent();
            i.setData(Uri.parse(url));
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.setComponent(null);
            try {
                activity.startActivity(i);
                return true;
            }catch( ActivityNotFoundException e ){
                activity.showMessage("No FTP app found.");
            }
        }
        return false;
    }

    /**
     * Above API 18 the synthetic touch sequence goes out first. Then fullscreen is changed, the
     * top menu is shown, a tab refresh is scheduled and the gesture is marked consumed.
     */
    private void toggleFullscreen(boolean full){
        if (Build.VERSION.SDK_INT > 18) simulateTouchSequence();
        NakedBrowserProActivity.setFullscreen(full);
        activity.showTopMenu(false);
        NakedBrowserProActivity.scheduleTabUpdate(0L);
        actionConsumed = true;
    }

    /**
     * Goes through this class's zoomIn/zoomOut overrides, so each step also triggers relayoutPage.
     */
    private void zoomBy(boolean plus) {
        if( plus )
            zoomIn();
        else
            zoomOut();
    }

    /**
     * Tests the whole extent of the current touch, not just the down point. Example: cornerSize
     * 100 and screenBottom 1800 need maxX < 130 and minY > 1670. The left side is measured from x
     * = 0, not from screenLeft.
     */
    private boolean inBottomLeftHotspot() {
        return maxX < NakedBrowserProActivity.cornerSize*1.3 && minY > NakedBrowserProActivity.screenBottom - NakedBrowserProActivity.cornerSize*1.3;
    }

    /**
     * Mirror of the left test: minX must exceed screenRight minus 1.3 cornerSize, and minY is
     * checked against the bottom band.
     */
    private boolean inBottomRightHotspot() {
        return minX > NakedBrowserProActivity.screenRight - NakedBrowserProActivity.cornerSize*1.3 && minY > NakedBrowserProActivity.screenBottom - NakedBrowserProActivity.cornerSize*1.3;
    }

    /**
     * Focus point for stepped zoom; set on a double-tap down and after each horizontal zoom
     * action.
     */
    private float zoomCenterX,zoomCenterY;

    /**
     * Zooms by 1.25x in or 0.8x out of getScale(); a scale of 2.0 becomes 2.5 or 1.6. Strategies 1
     * to 3 clear the overview flag, set the centre and start the zoom by reflection, and any
     * exception falls back to zoomBy for that call only. On the first call the three lookups are
     * probed in order and the first one that yields zoomMethod sets the strategy.
     */
    private void zoomStep(boolean plus) {
        if( zoomStrategy == 1 )
            try {
                inZoomOverviewField.setBoolean(this,false);
                zoomCenterXField.setFloat(this,zoomCenterX);
                zoomCenterYField.setFloat(this,zoomCenterY);
                zoomMethod.invoke(MyWebView.this,(plus? 1.25f : 0.8f)*getScale(),false);
            }catch( Exception e ){
                zoomBy(plus);
            }
        else if( zoomStrategy > 1 )
            try {
                // Strategies 2 and 3 differ only in where zoomManager came from, so one branch
                // serves both.
                inZoomOverviewField.setBoolean(zoomManager,false);
                setZoomCenterMethod.invoke(zoomManager,zoomCenterX,zoomCenterY);
                zoomMethod.invoke(zoomManager,(plus? 1.25f : 0.8f)*getScale(),false);
            }catch( Exception e ){
                zoomBy(plus);
            }
        else if( zoomStrategy == 0 )
            zoomBy(plus);
        else{
            initZoomFields();
            if( zoomMethod == null ){
                initZoomManagerFields();
                if( zoomMethod == null ){
                    initProviderZoomFields();
                    if( zoomMethod == null )
                        zoomStrategy = 0;
                    else
                        zoomStrategy = 3;
                }else
                    zoomStrategy = 2;
            }else
                zoomStrategy = 1;
            // zoomStrategy is now 0 or higher, so this recursion takes a concrete branch and does
            // not probe again.
            zoomStep(plus);
        }
    }

    /**
     * Static, unlike zoomManager, so one instance's probe result is reused by later instances in
     * zoomToScale.
     */
    private static Method		zoomScaleMethod;

    private Method		zoomMethod;

    private Field		zoomCenterXField;

    private Field	zoomCenterYField;

    private Field		inZoomOverviewField;

    private Method		setZoomCenterMethod;

    private Object	zoomManager;

    /**
     * Looks up hidden WebView members for strategy 1. Only zoomMethod is nulled on failure, so
     * earlier fields may stay set; zoomStep decides by zoomMethod alone.
     */
    private void initZoomFields(){
        try {
            zoomCenterXField = WebView.class.getDeclaredField("mZoomCenterX");
            zoomCenterXField.setAccessible(true);
            zoomCenterYField = WebView.class.getDeclaredField("mZoomCenterY");
            zoomCenterYField.setAccessible(true);
            zoomMethod = WebView.class.getDeclaredMethod("zoomWithPreview",Float.TYPE,Boolean.TYPE);
            zoomMethod.setAccessible(true);
            inZoomOverviewField = WebView.class.getDeclaredField("mInZoomOverview");
            inZoomOverviewField.setAccessible(true);
        }catch( Exception e ){
            zoomMethod = null;
        }
    }

    /**
     * Strategy 2: reads the ZoomManager stored in WebView's mZoomManager and finds its centre
     * setter, animated zoom method and overview flag.
     */
    private void initZoomManagerFields() {
        try {
            Field zoomManagerField = WebView.class.getDeclaredField("mZoomManager");
            zoomManagerField.setAccessible(true);
            zoomManager = zoomManagerField.get(MyWebView.this);
            Class zoomManagerClass = Class.forName("android.webkit.ZoomManager");
            setZoomCenterMethod = zoomManagerClass.getDeclaredMethod("setZoomCenter",Float.TYPE,Float.TYPE);
            setZoomCenterMethod.setAccessible(true);
            zoomMethod = zoomManagerClass.getDeclaredMethod("startZoomAnimation",Float.TYPE,Boolean.TYPE);
            zoomMethod.setAccessible(true);
            inZoomOverviewField = zoomManagerClass.getDeclaredField("mInZoomOverview");
            inZoomOverviewField.setAccessible(true);
        }catch( Exception e ){
            zoomMethod = null;
        }
    }

    /**
     * Strategy 3: the same ZoomManager members, but the manager is read from the object held in
     * WebView's mProvider.
     */
    private void initProviderZoomFields() {
        try {
            Field providerField = WebView.class.getDeclaredField("mProvider");
            providerField.setAccessible(true);
            Object provider = providerField.get(MyWebView.this);
            providerField = provider.getClass().getDeclaredField("mZoomManager");
            providerField.setAccessible(true);
            zoomManager = providerField.get(provider);
            Class zoomManagerClass = Class.forName("android.webkit.ZoomManager");
            setZoomCenterMethod = zoomManagerClass.getDeclaredMethod("setZoomCenter",Float.TYPE,Float.TYPE);
            setZoomCenterMethod.setAccessible(true);
            zoomMethod = zoomManagerClass.getDeclaredMethod("startZoomAnimation",Float.TYPE,Boolean.TYPE);
            zoomMethod.setAccessible(true);
            inZoomOverviewField = zoomManagerClass.getDeclaredField("mInZoomOverview");
            inZoomOverviewField.setAccessible(true);
        }catch( Exception e ){
            zoomMethod = null;
        }
    }

    private static Method		pauseMethod,resumeMethod;

    private static Field		zoomButtonsField;

    /**
     * onPause/onResume are looked up as public methods, and the zoom-buttons field as a private
     * WebView field. The link-prefetch setter is looked up only from API 16. Each lookup fails on
     * its own and leaves only its own fields null.
     */
    private static void initReflection() {
        try {
            pauseMethod = WebView.class.getMethod("onPause");
            resumeMethod = WebView.class.getMethod("onResume");
        }catch( Exception e ){
            pauseMethod = resumeMethod = null;
        }
        try {
            zoomButtonsField = WebView.class.getDeclaredField("mZoomButtonsController");
            zoomButtonsField.setAccessible(true);
        }catch( Exception e ){
            zoomButtonsField = null;
        }
       if( Build.VERSION.SDK_INT > 15 )
            try {
                linkPrefetchMethod = MyWebView.class.getClassLoader().loadClass("android.webkit.WebSettingsClassic").getMethod("setLinkPrefetchEnabled",Boolean.TYPE);
            } catch (Exception e) {
                linkPrefetchMethod = null;
            }
    }

    private static Method		setFindIsUpMethod;

    private static	Method		dismissFindMethod;

    /**
     * Runs lazily from setFindVisible; both find methods are set together, or both are null.
     */
    private static void initFindMethods() {
        try {
            setFindIsUpMethod = WebView.class.getMethod("setFindIsUp",Boolean.TYPE);
            dismissFindMethod = WebView.class.getMethod("notifyFindDialogDismissed");
        }catch( Exception e ){
            setFindIsUpMethod = dismissFindMethod = null;
        }
    }

    /**
     * First zoomToScale probe, for mode 1: a private scaling method on WebView itself.
     */
    private void initNewZoomScale() {
        try {
            zoomScaleMethod = WebView.class.getDeclaredMethod("setNewZoomScale",Float.TYPE,Boolean.TYPE,Boolean.TYPE);
            zoomScaleMethod.setAccessible(true);
        }catch( Exception e ){
            zoomScaleMethod = null;
        }
    }

    /**
     * Second probe, for mode 2: setZoomScale on the manager in mZoomManager, which is stored in
     * zoomManager for the call.
     */
    private void initZoomScale() {
        try {
            Field zoomManagerField = WebView.class.getDeclaredField("mZoomManager");
            zoomManagerField.setAccessible(true);
            zoomManager = zoomManagerField.get(MyWebView.this);
            zoomScaleMethod = Class.forName("android.webkit.ZoomManager").getDeclaredMethod("setZoomScale",Float.TYPE,Boolean.TYPE,Boolean.TYPE);
            zoomScaleMethod.setAccessible(true);
        }catch( Exception e ){
            zoomScaleMethod = null;
        }
    }

    /**
     * Third probe, for mode 3: setZoomScale on the zoom manager inside mProvider.
     */
    private void initZoomScaleFromProvider() {
        try {
            Field providerField = WebView.class.getDeclaredField("mProvider");
            providerField.setAccessible(true);
            Object provider = providerField.get(MyWebView.this);
            providerField = provider.getClass().getDeclaredField("mZoomManager");
            providerField.setAccessible(true);
            zoomManager = providerField.get(provider);
            zoomScaleMethod = Class.forName("android.webkit.ZoomManager").getDeclaredMethod("setZoomScale",Float.TYPE,Boolean.TYPE,Boolean.TYPE);
            zoomScaleMethod.setAccessible(true);
        }catch( Exception e ){
            zoomScaleMethod = null;
        }
    }

    /**
     * 0 means not yet tried, 2 means forcing worked and is applied to each new view, -1 means it
     * failed and is never tried again.
     */
    private static int	userScalableMode = 0;

    private void applyUserScalable() {
        if( userScalableMode != -1 )
            if( userScalableMode == 2 )
                forceUserScalable();
            else if( forceUserScalable() )
                userScalableMode = 2;
            else
                userScalableMode = -1;
    }

    /**
     * Finds setForceUserScalable on the runtime class of this view's settings and enables it;
     * returns false on any reflection failure.
     */
    private boolean forceUserScalable() {
        try {
            WebSettings s = MyWebView.this.getSettings();
            Method method = s.getClass().getMethod("setForceUserScalable",Boolean.TYPE);
            method.invoke(s,true);
        }catch( Exception e ){
            return false;
        }
        return true;
    }

    private static String uaprofFieldName;

    private static boolean uaprofScanned = false;

    /**
     * On the first run the field name is unknown, so the scan runs. When the scan finds one of the
     * two exact names it records it and calls back here to clear it; later views go straight to
     * that name. uaprofScanned turns true only when a scan finds no candidate, which stops all
     * further attempts.
     */
    private void clearUaprofField() {
        if( !uaprofScanned )
            if( uaprofFieldName == null )
                scanUaprofFields();
            else{
                try {
                    Field uaprofField = Class.forName("android.webkit.FrameLoader").getDeclaredField(uaprofFieldName);
                    uaprofField.setAccessible(true);
                    uaprofField.set(MyWebView.this,null);
                }catch( Exception e ){}
            }
    }

    /**
     * Collects FrameLoader field names that contain "uaprof" in any case. An exact match on
     * sUAProf or mUaprofHeader wins at once; otherwise every candidate is set to null. Any
     * exception silently ends the scan.
     */
    private void scanUaprofFields() {
        try {
            Class frameLoaderClass = Class.forName("android.webkit.FrameLoader");
            Field[] fields = frameLoaderClass.getDeclaredFields();
            ArrayList<String> possibilities = new ArrayList<String>();
            for( final Field field : fields ){
                final String name = field.getName();
                if( name.toLowerCase().contains("uaprof") )
                    if( name.equals("sUAProf") || name.equals("mUaprofHeader") ){
                        uaprofFieldName = name;
                        clearUaprofField();
                        return;
                    }else
                        possibilities.add(name);
            }
            if( possibilities.size() < 1 )
                uaprofScanned = true;
            for( final String name : possibilities ){
                final Field field = frameLoaderClass.getDeclaredField(name);
                field.setAccessible(true);
                field.set(MyWebView.this,null);
            }
        }catch( Exception e ){}
    }

    /**
     * Reports the current scroll position as both the old and the new position, so scroll
     * listeners run again without the page moving.
     */
    protected void refreshScroll(){
        final int x = getScrollX(),y = getScrollY();
        try{super.onScrollChanged(x,y,x,y);}catch( Exception e ){}
    }

    /**
     * Sets an absolute zoom scale by the path in zoomMode. Mode 1 switches the layout algorithm to
     * NORMAL around the call and then sets NARROW_COLUMNS. Modes 2 and 3 turn off the wide
     * viewport and restore it from the "_wideviewport" preference, which defaults to true. Mode 0
     * acts only when animate is true. A failure in modes 2 or 3 resets zoomMode to -1 so the next
     * call probes again; failures in mode 1 are ignored.
     */
    public void zoomToScale(float scale,boolean animate) {
        if( zoomMode == 1 )
            try{
                WebSettings s = getSettings();
                s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                zoomScaleMethod.invoke(this,scale,animate,true);
                s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            }catch( Exception e ){}
        else if( zoomMode > 1 )
            try {
                WebSettings s = getSettings();
                s.setUseWideViewPort(false);
                zoomScaleMethod.invoke(zoomManager,scale,animate,true);
                s.setUseWideViewPort(NakedBrowserProActivity.prefs.getBoolean("_wideviewport",true));
            }catch( Exception e ){
                zoomMode = -1;
            }
        else if( zoomMode == 0 ){
            if( animate ){
                WebSettings s = getSettings();
                final boolean scriptEnabled = s.getJavaScriptEnabled();
                if( !scriptEnabled )
                    s.setJavaScriptEnabled(true);
                // The scale becomes a divisor of the screen width: scale = 2.0 builds
                // "(screen.width/2.0)". JavaScript is switched on just long enough to queue this
                // load, then restored.
                loadUrlSafe(NakedBrowserProActivity.zoomScript("(screen.width/"+scale+")"));
                if( !scriptEnabled )
                    s.setJavaScriptEnabled(false);
            }
        }else{
            initNewZoomScale();
            if( zoomScaleMethod == null ){
                initZoomScale();
                if( zoomScaleMethod == null ){
                    initZoomScaleFromProvider();
                    if( zoomScaleMethod == null )
                        zoomMode = 0;
                    else
                        zoomMode = 3;
                }else
                    zoomMode = 2;
            }else
                zoomMode = 1;
            // zoomMode is now 0 or higher, so the recursion applies the scale through the chosen
            // path.
            zoomToScale(scale,animate);
        }
    }

    public void requestFocusSafe(int direction) {
        try{
            requestFocus(direction);
        }catch( Exception e ){}
    }

    /**
     * Calls WebView.loadUrl directly, skipping this class's loadUrl override, so no site rules,
     * scheme handoff or tab updates happen; a NullPointerException from the platform is swallowed.
     */
    public void loadUrlSafe(String url) {
        try{super.loadUrl(url);}catch( NullPointerException e ){}
    }

    /**
     * First, hosts that require JavaScript get it turned on and mark the tab for reset. The first
     * later call stores the host; when a call arrives for a different host, the JavaScript, plugin
     * and image defaults come back and the flags clear. Example: a.com needs JavaScript, so
     * reloadPath becomes "a.com" and the script stays on across a.com pages until a b.com URL
     * arrives. Finally the site's options pick the user agent, JavaScript and images.
     */
    public void applySiteRule(String url,boolean changeAgent) {
        WebSettings s = getSettings();
        if( NakedBrowserProActivity.requiresJavaScript(url) )
            try{
                s.setJavaScriptEnabled(true);
                tab.scriptEnabled = true;
                tab.needsReload = true;
                tab.reloadPath = null;
            }catch( NullPointerException e ){}
        if( tab.needsReload ){
            String host = SiteOptions.hostOf(url);
            if( tab.reloadPath == null )
                tab.reloadPath = host;
            else if( !host.equals(tab.reloadPath) )
                try {
                    s.setJavaScriptEnabled(NakedBrowserProActivity.prefs.getBoolean("_javascript",true));
                    tab.applyPluginState();
                    tab.applyImagePolicy();
                    tab.needsReload = false;
                    tab.scriptEnabled = false;
                    tab.imagesEnabled = false;
                    tab.pluginsEnabled = false;
                    tab.pendingNavigation = false;
                    tab.reloadPath = null;
                }catch( NullPointerException e ){}
        }
        tab.siteOption = SiteOptions.getOptions(url);
        try{
            if( tab.siteOption == null ){
                if( changeAgent )
                    setUserAgent(BrowserTab.userAgent);
                if( !tab.scriptEnabled )
                    s.setJavaScriptEnabled(NakedBrowserProActivity.prefs.getBoolean("_javascript",true));
                tab.applyImagePolicy();
            }else{
                // Pinned site options record this visit.
                if( tab.siteOption.pinned )
                    SiteOptions.recordVisit(tab.siteOption,url,true);
                if( changeAgent )
                   if( tab.siteOption.userAgent == null )
                        setUserAgent(BrowserTab.userAgent);
                   else
                       setUserAgent(tab.siteOption.userAgent);
                // A site option can only switch JavaScript on; otherwise JavaScript follows the
                // global preference unless a temporary enable is still in force for the tab.
                if( tab.siteOption.javascript )
                    s.setJavaScriptEnabled(true);
                else if( !tab.scriptEnabled )
                    s.setJavaScriptEnabled(NakedBrowserProActivity.prefs.getBoolean("_javascript",true));
                if( tab.siteOption.images )
                    s.setLoadsImagesAutomatically(true);
                else if( !tab.imagesEnabled )
                    tab.applyImagePolicy();
            }
        }catch( NullPointerException e ){}
    }

    public void setNetworkAvailableSafe(boolean networkUp) {
        try{
            setNetworkAvailable(networkUp);
        }catch( Exception e ){}
    }

    /**
     * Children whose class name contains "flash" are cast to SurfaceView and kept from drawing on
     * top of the window.
     */
    @Override
    public void addView(View child,int index) {
        if( child.getClass().getName().contains("flash") )
            ((SurfaceView)child).setZOrderOnTop(false);
        super.addView(child,index);
    }

    /**
     * Shows the top menu only when this tab is the selected one, and always marks the page as not
     * complete.
     */
    public void restoreTopMenu() {
        if( tab.selected )
            activity.showTopMenu(true);
        tab.complete = false;
    }

    /**
     * Looks up the find methods on first use and calls the hidden find setter only when both
     * methods were found.
     */
    public void setFindVisible(boolean visible) {
        if( setFindIsUpMethod == null )
            initFindMethods();
        if( setFindIsUpMethod != null && dismissFindMethod != null )
            try{
                setFindIsUpMethod.invoke(this,visible);
            }catch( Exception e ){}
    }

    private boolean	hideZoomControlsOnTouch;

    private View		zoomControls;

    /**
     * Above API 10 the built-in setting shows or hides the zoom controls. At API 10 and below,
     * hiding instead fetches the controls so onTouchEvent can hide them on every touch. In both
     * cases, if the private zoom-buttons field was found, a new controller replaces it with its
     * controls set visible or gone and a ZoomListener attached.
     */
    public void setZoomControls(boolean showing) {
        if( showing )
           if( Build.VERSION.SDK_INT > 10 )
                getSettings().setDisplayZoomControls(true);
            else
                hideZoomControlsOnTouch = false;
        else if ( Build.VERSION.SDK_INT > 10 )
            getSettings().setDisplayZoomControls(false);
        else
            try {
                Class classWebView = Class.forName("android.webkit.WebView");
               Method actualZoomButtonsMethod = classWebView.getMethod("getZoomButtonsController");
               Object zoomButtonsController = actualZoomButtonsMethod.invoke(this,null);
               if( zoomButtonsController != null ){
                   zoomControls = ((ZoomButtonsController)zoomButtonsController).getZoomControls();
                   if( zoomControls != null )
                       hideZoomControlsOnTouch = true;
                   else
                       hideZoomControlsOnTouch = false;
               }else
                   hideZoomControlsOnTouch = false;
            }catch( Exception e ){
                hideZoomControlsOnTouch = false;
            }
        if( zoomButtonsField != null ){
            final int visibility = showing? View.VISIBLE : View.GONE;
            try{
                ZoomButtonsController controls = new ZoomButtonsController(this);
                controls.getZoomControls().setVisibility(visibility);
                controls.setOnZoomListener(new ZoomListener(this));
                zoomButtonsField.set(this,controls);
            }catch( Exception e ){
                e.printStackTrace();
            }
        }
    }

    public void setZoomControlVisibility(boolean visible) {
        try{
            setZoomControls(visible);
        }catch( Exception e ){}
    }

    /**
     * A successful or failed zoom is followed by relayoutPage; a NullPointerException from the
     * platform reports false.
     */
    @Override
    public boolean zoomIn() {
        boolean zoomedIn;
        try{
            zoomedIn = super.zoomIn();
            relayoutPage();
        }catch( NullPointerException e ){
            zoomedIn = false;
        }
        return zoomedIn;
    }

    @Override
    public boolean zoomOut() {
        boolean zoomedOut;
        try{
            zoomedOut = super.zoomOut();
            relayoutPage();
        }catch( NullPointerException e ){
            zoomedOut = false;
        }
        return zoomedOut;
    }

    /**
     * When the "forcerelayout" preference is off (its default), API is above 18 and JavaScript is
     * enabled, a script rewrites the page's viewport meta to allow scales from 0.1 to 10 and user
     * scaling. Its window.NfzB counter goes undefined to 1, then 2, then 3, so it acts at most
     * three times per page; it also replaces console.log with a no-op. With the preference on, the
     * current scale is re-applied instead.
     */
    public void relayoutPage() {
        if( !NakedBrowserProActivity.prefs.getBoolean("forcerelayout",false) ){
           if( Build.VERSION.SDK_INT > 18 && getSettings().getJavaScriptEnabled() )
                loadUrlSafe("javascript:(function(){if(window.NfzB<3||window.NfzB===undefined){if(window.NfzB===undefined)NfzB=1;else NfzB++;var s=document.querySelector('meta[name=viewport]');if(s)s.setAttribute('content','minimum-scale=0.1,maximum-scale=10,user-scalable=1');console.log=function(){};}})()");
        }else try{
            zoomToScale(getScale(),true);
        }catch( Exception e ){}
    }

    /**
     * Suspends the tab and hides menus before entering selection mode. Below API 16 it tries
     * selectText, then emulateShiftHeld, and finally sends a Shift key-down. From API 16 on it
     * only sends an Enter key-down and a hint, and only when the call did not come from a long
     * click; a long-click call does nothing further there.
     */
    public void startTextSelection(boolean fromLongClick) {
        tab.suspended = true;
        activity.hideMenus();
        activity.enterSelectionMode();
        if( Build.VERSION.SDK_INT < 16 ){
           activity.showMessage("Select text to copy.");
           try {
               WebView.class.getMethod("selectText").invoke(MyWebView.this);
           } catch (Exception e) {
               try {
                   WebView.class.getMethod("emulateShiftHeld").invoke(MyWebView.this);
               } catch (Exception e2) {
                   KeyEvent shiftPressEvent = new KeyEvent(0,0,KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_SHIFT_LEFT,0,0);
                   shiftPressEvent.dispatch(MyWebView.this);
               }
            }
        }else if( !fromLongClick ){
            activity.showMessage("Long press to select text.");
            KeyEvent enterPressEvent = new KeyEvent(0,0,KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_ENTER,0,0);
            enterPressEvent.dispatch(MyWebView.this);
        }
    }

    // dispatches a synthetic two-pointer touch sequence above the visible page
    public void simulateTouchSequence() {
        // The events are dispatched synchronously and re-enter onTouchEvent; this flag makes the
        // ACTION_DOWN and ACTION_UP cases skip their own handling, and it blocks nested calls.
        if( !touchSimulating ){
            touchSimulating = true;
            final long startTime = SystemClock.uptimeMillis();
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
            MotionEvent.PointerProperties firstPointer = new MotionEvent.PointerProperties();
            MotionEvent.PointerProperties secondPointer = new MotionEvent.PointerProperties();
            firstPointer.id = 0;firstPointer.toolType = MotionEvent.TOOL_TYPE_FINGER;
            secondPointer.id = 1;secondPointer.toolType = MotionEvent.TOOL_TYPE_FINGER;
            properties[0] = firstPointer;properties[1] = secondPointer;
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
            MotionEvent.PointerCoords firstCoords = new MotionEvent.PointerCoords();
            MotionEvent.PointerCoords secondCoords = new MotionEvent.PointerCoords();
            // Both pointers sit 100 px above the visible top, shifted by the scroll offset.
            // Example: cornerSize 60 and scrollY 500 put them at x 84 and 183, y -600.
            firstCoords.x = NakedBrowserProActivity.cornerSize*1.4f;secondCoords.x = firstCoords.x + 99f;firstCoords.y = secondCoords.y = -100 - getScrollY();
            coords[0] = firstCoords;coords[1] = secondCoords;
            // Event times are 100 ms apart from startTime: down at +100, second pointer at +200,
            // its release at +300, final up at +400.
            final long downEventTime = startTime + 100;
            dispatchTouchEvent(MotionEvent.obtain(startTime,downEventTime,MotionEvent.ACTION_DOWN,1,properties,coords,0,0,1f,1f,0,0,0,0));
            final long pointerDownTime = downEventTime + 100;
            dispatchTouchEvent(MotionEvent.obtain(startTime,pointerDownTime,MotionEvent.ACTION_POINTER_2_DOWN,1,properties,coords,0,0,1f,1f,0,0,0,0));
            final long pointerUpTime = pointerDownTime + 100;
            dispatchTouchEvent(MotionEvent.obtain(startTime,pointerUpTime,MotionEvent.ACTION_POINTER_2_UP,2,properties,coords,0,0,1f,1f,0,0,0,0));
            dispatchTouchEvent(MotionEvent.obtain(startTime,pointerUpTime + 100,MotionEvent.ACTION_UP,1,properties,coords,0,0,1f,1f,0,0,0,0));
            touchSimulating = false;
        }
    }

    /**
     * pauseWebView and resumeWebView do nothing if initReflection could not find onPause/onResume;
     * call failures are ignored.
     */
    public void pauseWebView() {
        if( pauseMethod != null )
            try{pauseMethod.invoke(this);}catch( Exception e ){}
    }

    public void resumeWebView() {
        if( resumeMethod != null )
            try{resumeMethod.invoke(this);}catch( Exception e ){}
    }

    /**
     * Because timersRunning starts false, this does nothing until resumeTimers has run once.
     */
    @Override
    public void pauseTimers() {
        if( timersRunning ){
            timersRunning = false;
            try{
                super.pauseTimers();
            }catch( Exception e ){}
        }
    }

    @Override
    public void goBack(){
        // Site rules for the page being returned to are applied before navigating, so its user
        // agent and JavaScript setting are in place when it loads.
        applySiteRule(urlOf(historyItemAt(-1)),true);
        tab.complete = false;
        tab.setProgress(0);
        try{
            tab.setTitle("...");
        }catch( Exception e ){}
        super.goBack();
        // When delayedHistoryRefresh is set, message 115 is posted to the activity's handler 1399
        // ms after navigation starts.
        if( NakedBrowserProActivity.delayedHistoryRefresh )
            NakedBrowserProActivity.handler.sendEmptyMessageDelayed(115,1399);
    }

    @Override
    public void goForward(){
        // Same sequence as goBack, for the next history entry.
        applySiteRule(urlOf(historyItemAt(1)),true);
        tab.complete = false;
        tab.setProgress(0);
        tab.setTitle("...");
        super.goForward();
        if( NakedBrowserProActivity.delayedHistoryRefresh )
            NakedBrowserProActivity.handler.sendEmptyMessageDelayed(115,1399);
    }

    public void dismissFind() {
        if( dismissFindMethod != null )
            try{
                dismissFindMethod.invoke(this);
            }catch( Exception e ){}
    }

    @Override
    public void resumeTimers() {
        // Calls through only when the shared flag says timers are paused, so repeated calls are
        // single.
        if( !timersRunning ){
            timersRunning = true;
            super.resumeTimers();
        }
    }

    @Override
    public boolean isPrivateBrowsingEnabled(){
        // Always reports private browsing as off.
        return false;
    }

    @Override
    public void loadUrl(String url) {
        // Site rules are applied first for every URL, including javascript: and empty ones. An
        // empty URL opens the tab's home page. javascript: URLs skip the scheme handlers and tab
        // updates and go straight to loadUrlSafe. Directory file URLs, ftp and mailto return early
        // once an external app has started. Other URLs reset the tab's progress and URL; the "..."
        // title is set only below API 19.
        applySiteRule(url,true);
        if( url.length() == 0 ){
            restoreTopMenu();
            tab.loadHome();
        }else{
            String lowercaseUrl = url.toLowerCase();
            if( !lowercaseUrl.startsWith("javascript:") ){
                if( !(openFileUrl(url,lowercaseUrl) || openFtp(url,lowercaseUrl) || openMailto(url,lowercaseUrl)) ){
                    restoreTopMenu();
                    if( Build.VERSION.SDK_INT < 19 ) tab.setTitle("...");
                    tab.setProgress(0);
                    tab.setUrl(url);
                }else return;
            }
            loadUrlSafe(url);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        try{
            super.onWindowFocusChanged(hasFocus);
        }catch( NullPointerException e ){}
    }

    @Override
    public boolean pageDown(boolean bottom) {
        // Paging clears the tab's hasPicture flag before scrolling; pageUp does the same.
        tab.hasPicture = false;
        return super.pageDown(bottom);
    }

    @Override
    public boolean pageUp(boolean top) {
        tab.hasPicture = false;
        return super.pageUp(top);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // A wheel scroll from a pointer device hides menus only while the activity's menu adapter
        // is empty.
        if( (event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0 && event.getAction() == MotionEvent.ACTION_SCROLL && NakedBrowserProActivity.menuAdapter.getCount() == 0 )
            activity.hideMenus();
        return super.onGenericMotionEvent(event);
    }

    @Override
    public WebBackForwardList saveState(Bundle outState) {
        // Returns null when the platform throws while saving.
        WebBackForwardList result = null;
        try{
            result = super.saveState(outState);
        }catch( Exception e ){}
        return result;
    }

    @Override
    public void stopLoading() {
        // The tab is marked complete at 100% only if stopping did not throw.
        try{
            super.stopLoading();
            tab.complete = true;
            tab.setProgress(100);
        }catch( Exception e ){}
    }

    /**
     * Names and agent strings are parallel lists indexed alike. Name index 0 and unknown names
     * both become name 0 with a null string, which WebSettings treats as the system default. A URL
     * bar ending in ".gifv" forces name 0. Example: "X" not in the list gives indexOf -1, so name
     * 0 is stored and null is applied. Nothing changes when the name equals the one already
     * applied.
     */
    public void setUserAgent(String userAgent) {
        if( NakedBrowserProActivity.urlBar.getText().toString().toLowerCase().endsWith(".gifv") )
            userAgent = (String) NakedBrowserProActivity.userAgentNames.get(0);
        if( !userAgent.equals(this.userAgent) ){
            String realAgent = null;
            int userAgentIndex = NakedBrowserProActivity.userAgentNames.indexOf(userAgent);
            if( userAgentIndex > 0 )
                realAgent = (String) NakedBrowserProActivity.userAgentStrings.get(userAgentIndex);
            else
                userAgent = (String) NakedBrowserProActivity.userAgentNames.get(0);
            getSettings().setUserAgentString(realAgent);
            this.userAgent = userAgent;
        }
    }

    @Override
    protected void onSizeChanged(int w,int h,int ow,int oh) {
        try{
            super.onSizeChanged(w,h,ow,oh);
            // After each size change, message 123 goes to the activity's handler.
            NakedBrowserProActivity.handler.sendEmptyMessage(123);
        }catch( NullPointerException e ){}
    }

    /**
     * Classifies each event into a gesture. Returning true keeps the event from the WebView; break
     * and the final line pass it on. Single-finger moves use raw screen coordinates, two-finger
     * moves use view coordinates.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // hideZoomControlsOnTouch is set only by the API 10 path of setZoomControls.
        if( hideZoomControlsOnTouch )
            zoomControls.setVisibility(View.GONE);
        // Only ACTION_DOWN, ACTION_MOVE and ACTION_UP are matched as whole actions, so
        // pointer-down and pointer-up events reach the WebView untouched.
        touchAction = event.getAction();
        switch( touchAction ){
            case MotionEvent.ACTION_MOVE: {
                // Above API 20 the raw extent of the whole touch is kept so ACTION_UP can tell a
                // tap from a drag.
                if( Build.VERSION.SDK_INT > 20 ){
                    final float rx = event.getRawX();
                    maxRawX = Math.max(maxRawX, rx);
                    minRawX = Math.min(minRawX, rx);
                    final float ry = event.getRawY();
                    maxRawY = Math.max(maxRawY, ry);
                    minRawY = Math.min(minRawY, ry);
                }
                // Two-finger moves. Moving either finger more than cornerSize on one axis locks
                // out swipe detection on the other axis; once both axes are locked, moves go to
                // the WebView. A swipe needs both fingers past edgeSize in the same direction, or
                // past cornerSize while zooming. Example: threshold 50, finger one 100 to 160 and
                // finger two 300 to 355 fires the swipe-right action.
                if (multiTouch) {
                    if( NakedBrowserProActivity.twoFingerGestures && (!twoFingerVerticalDone || !twoFingerHorizontalDone) ) {
                        currentX = event.getX(0);
                        currentY = event.getY(0);
                        currentX2 = event.getX(1);
                        currentY2 = event.getY(1);
                        minX = Math.min(minX, currentX);
                        minY = Math.min(minY, currentY);
                        minX2 = Math.min(minX2, currentX2);
                        minY2 = Math.min(minY2, currentY2);
                        maxX = Math.max(maxX, currentX);
                        maxY = Math.max(maxY, currentY);
                        maxX2 = Math.max(maxX2, currentX2);
                        maxY2 = Math.max(maxY2, currentY2);
                        int threshold = NakedBrowserProActivity.edgeSize;
                        if (zoomActive)
                            threshold = NakedBrowserProActivity.cornerSize;
                        else if (actionConsumed)
                            return true;
                        else {
                            if (maxX - minX > NakedBrowserProActivity.cornerSize || maxX2 - minX2 > NakedBrowserProActivity.cornerSize)
                                twoFingerHorizontalDone = true;
                            if (maxY - minY > NakedBrowserProActivity.cornerSize || maxY2 - minY2 > NakedBrowserProActivity.cornerSize)
                                twoFingerVerticalDone = true;
                        }
                        if (twoFingerVerticalDone && twoFingerHorizontalDone)
                            break;
                        if (!twoFingerVerticalDone) {
                            if(currentX - startX > threshold && currentX2 - startX2 > threshold) {
                                runGestureAction(Integer.valueOf(NakedBrowserProActivity.prefs.getString("_twofingerswiperight","0")),true);
                                startX = currentX;
                                startX2 = currentX2;
                                // Setting the flag for the axis that fired blocks only the other
                                // axis, so a continuing drag the same way can fire again every
                                // threshold; this matters for zoom, which does not set
                                // actionConsumed.
                                twoFingerHorizontalDone = true;
                                return true;
                            } else if(startX - currentX > threshold && startX2 - currentX2 > threshold) {
                                runGestureAction(Integer.valueOf(NakedBrowserProActivity.prefs.getString("_twofingerswipeleft","0")),true);
                                startX = currentX;
                                startX2 = currentX2;
                                twoFingerHorizontalDone = true;
                                return true;
                            }
                        }
                        if (!twoFingerHorizontalDone) {
                            if(currentY - startY > threshold && currentY2 - startY2 > threshold) {
                                runGestureAction(Integer.valueOf(NakedBrowserProActivity.prefs.getString("_twofingerswipedown","0")),true);
                                startY = currentY;
                                startY2 = currentY2;
                                twoFingerVerticalDone = true;
                                return true;
                            } else if(startY - currentY > threshold && startY2 - currentY2 > threshold) {
                                runGestureAction(Integer.valueOf(NakedBrowserProActivity.prefs.getString("_twofingerswipeup","0")),true);
                                startY = currentY;
                                startY2 = currentY2;
                                twoFingerVerticalDone = true;
                                return true;
                            }
                        }
                    }
                    // With no swipe fired, moves are swallowed during a zoom or after an action;
                    // otherwise the WebView gets them, for example for a pinch.
                    return zoomActive || actionConsumed? true : super.onTouchEvent(event);
                }
                // The first move that shows a second finger switches to two-finger tracking and
                // seeds both fingers' extents; this move still reaches the WebView.
                if( event.getPointerCount() > 1 ) {
                    multiTouch = true;
                    if( NakedBrowserProActivity.twoFingerGestures ) {
                        twoFingerHorizontalDone = false;
                        twoFingerVerticalDone = false;
                        minX = maxX = startX = event.getX(0);
                        minY = maxY = startY = event.getY(0);
                        minX2 = maxX2 = startX2 = event.getX(1);
                        minY2 = maxY2 = startY2 = event.getY(1);
                    }
                    break;
                }
                prevX = currentX;
                currentX = event.getRawX();
                // Drag after a double tap. State 3 swallows every move and, after horizontal
                // travel beyond swipeDistance, activates the last tab. States 1 and 4 first check
                // vertical travel against the "doubletapdown"/"doubletapup" actions; a fired
                // action moves to state 4 and resets startY so the drag can fire again. Below API
                // 19, a vertical drag within 129 ms of the down cancels the gesture.
                if( gestureState > 0 ){
                   if( gestureState == 3) {
                        if (Math.abs(currentX - startX) > NakedBrowserProActivity.swipeDistance) {
                            gestureState = 0;
                            ((BrowserTab) NakedBrowserProActivity.tabs.get(NakedBrowserProActivity.tabs.size() - 1)).activate(false);
                            NakedBrowserProActivity.scheduleTabUpdate(101L);
                        }
                       return true;
                    }
                    if( gestureState == 4 || gestureState == 1 ){
                        currentY = event.getRawY();
                        if( (currentY - startY) > NakedBrowserProActivity.swipeSlop ) {
                            int action = Integer.valueOf(NakedBrowserProActivity.prefs.getString("doubletapdown","0"));
                            if( action > 0 ) {
                                if (!shouldSkipAction(action,currentY - startY)) {
                                    if( Build.VERSION.SDK_INT <= 18 && System.currentTimeMillis() - previousDownTime <= 129 )
                                        gestureState = 0;
                                    else {
                                        runGestureAction(action,true);
                                        startY = currentY;
                                        gestureState = 4;
                                    }
                                    return true;
                                } else if( Build.VERSION.SDK_INT > 18 )
                                    return true;
                            } else if( Build.VERSION.SDK_INT > 18 && NakedBrowserProActivity.prefs.getString("doubletapup","0").equals("0") ) {
                                simulateTouchSequence();
                                return true;
                            }
                        } else if( (currentY - startY) < -NakedBrowserProActivity.swipeSlop ) {
                            int action = Integer.valueOf(NakedBrowserProActivity.prefs.getString("doubletapup","0"));
                            if( action > 0 ) {
                                if( !shouldSkipAction(action,currentY - startY) ) {
                                    if( Build.VERSION.SDK_INT <= 18 && System.currentTimeMillis() - previousDownTime <= 129 )
                                        gestureState = 0;
                                    else {
                                        runGestureAction(action,true);
                                        startY = currentY;
                                        gestureState = 4;
                                    }
                                    return true;
                                } else if( Build.VERSION.SDK_INT > 18 )
                                    return true;
                            } else if( Build.VERSION.SDK_INT > 18 && NakedBrowserProActivity.prefs.getString("doubletapdown","0").equals("0") ) {
                                simulateTouchSequence();
                                return true;
                            }
                        }
                        // State 4 swallows the remaining moves, so a horizontal action cannot
                        // follow a vertical one in the same drag.
                        if( gestureState == 4 )
                            return true;
                    }
                    // Horizontal double-tap drags default to action 1 (stepped zoom in) to the
                    // right and 2 (zoom out) to the left. They fire only once gestureThreshold has
                    // passed since the down: on API 18 a move 50 ms after the down gives 50 ≤ 99
                    // and drops to state 0. Both fired and cancelled cases pass the move to the
                    // WebView.
                    if( currentX - startX > NakedBrowserProActivity.swipeSlop ) {
                        int action = Integer.valueOf(NakedBrowserProActivity.prefs.getString("doubletapright","1"));
                        if( !shouldSkipAction(action, currentX - startX) ) {
                            if( System.currentTimeMillis() - previousDownTime > gestureThreshold ) {
                                runGestureAction(action,true);
                                startX = currentX;
                                gestureState = 2;
                            } else
                                gestureState = 0;
                            return super.onTouchEvent(event);
                        }
                    } else if( currentX - startX < -NakedBrowserProActivity.swipeSlop ) {
                        int action = Integer.valueOf(NakedBrowserProActivity.prefs.getString("doubletapleft","2"));
                        if( !shouldSkipAction(action,currentX - startX) ) {
                            if( System.currentTimeMillis() - previousDownTime > gestureThreshold ){
                                runGestureAction(action,true);
                                startX = currentX;
                                gestureState = 2;
                            } else
                                gestureState = 0;
                            return super.onTouchEvent(event);
                        }
                    }
                    // Above API 18, if any vertical double-tap action is configured, other moves
                    // in this state are swallowed; otherwise the WebView handles them.
                    return Build.VERSION.SDK_INT > 18 && (Integer.valueOf(NakedBrowserProActivity.prefs.getString("doubletapdown","0")) > 0 || Integer.valueOf(NakedBrowserProActivity.prefs.getString("doubletapup","0")) > 0)? true : super.onTouchEvent(event);
                }
                prevY = currentY;
                currentY = event.getRawY();
                // After a menu action the drag is held until the finger comes back down more than
                // dismissDistance below its highest point, which hides the menus and resumes
                // normal handling. Example: minY 400, dismissDistance 150, currentY 560 gives 160
                // > 150.
                if( topMenuPending ) {
                    minY = Math.min(minY,currentY);
                    if( currentY - minY > NakedBrowserProActivity.dismissDistance )
                        activity.hideMenus();
                    else
                        return true;
                    edgeGesture = false;topMenuPending = false;
                }
                if( actionConsumed )
                    break;
                // With the top menu open, moving back up more than dismissDistance from the lowest
                // point reached closes menus and panels and clears all menu state.
                if( topMenuOpen ){
                    if( maxY < currentY )
                        maxY = currentY;
                    if( maxY - currentY > NakedBrowserProActivity.dismissDistance ){
                        activity.hideMenus();
                        activity.hidePanels();
                        edgeGesture = sideMenuOpen = topMenuOpen = topMenuPending = false;
                    } else if( edgeGesture )
                        return true;
                } else if( getScrollY() == 0 ){
                    if( (currentY - prevY) > 0 && currentY - startY > NakedBrowserProActivity.swipeDistance ) {
                        String topMenuGesture = NakedBrowserProActivity.prefs.getString("topMenuGesture","3");
                        if( topMenuGesture.equals("0") ) {
                            if( downY - NakedBrowserProActivity.screenTop < NakedBrowserProActivity.swipeDistance ) {
                                activity.showTopMenu(false);
                                topMenuOpen = true;
                            }
                        } else if( topMenuGesture.equals("2") ) {
                            topMenuTime = System.currentTimeMillis();
                            if( topMenuTime-topMenuPrevTime<900 ) {
                                activity.showTopMenu(false);
                                topMenuOpen = true;
                            }
                        } else if( !topMenuGesture.equals("4") ) {
                            activity.showTopMenu(false);
                            topMenuOpen = true;
                        }
                    }
                } else if( !edgeGesture )
                    startY = currentY;
                // Edge gestures. A pull from the top band in modes "3" or "0" shows the menu bar.
                // From the bottom band, an upward swipe in the left or right corner column runs
                // that corner's action, and a horizontal swipe that stays in the bottom band runs
                // a corner or general bottom-swipe action.
                if( edgeGesture ){
                    minY = Math.min(minY,currentY);
                    minX = Math.min(minX,currentX);
                    maxX = Math.max(maxX,currentX);
                    if( downY - NakedBrowserProActivity.screenTop < NakedBrowserProActivity.swipeDistance
                            && currentY - downY > NakedBrowserProActivity.swipeDistance
                            && (NakedBrowserProActivity.prefs.getString("topMenuGesture","3").equals("3")
                            || NakedBrowserProActivity.prefs.getString("topMenuGesture","3").equals("0")) ){
                        activity.showMenuBar();
                        topMenuOpen = true;
                    } else if( downY > NakedBrowserProActivity.screenBottom - NakedBrowserProActivity.edgeSize ){
                        if( startY - currentY > NakedBrowserProActivity.swipeDistance ){
                            if( maxX < NakedBrowserProActivity.cornerSize ) {
                                int action = Integer.valueOf(NakedBrowserProActivity.prefs.getString("bottomleftcornerswipeup","13"));
                                if( action > 0 ) {
                                    runGestureAction(action,false);
                                    startY = currentY;
                                    return true;
                                }
                            }else if( minX > NakedBrowserProActivity.screenRight - NakedBrowserProActivity.cornerSize ) {
                                int action = Integer.valueOf(NakedBrowserProActivity.prefs.getString("bottomrightcornerswipeup","13"));
                                if( action > 0 ) {
                                    runGestureAction(action,false);
                                    startY = currentY;
                                    return true;
                                }
                            }
                        }
                        if( minY > NakedBrowserProActivity.screenBottom - NakedBrowserProActivity.edgeSize ){
                            if( currentX - startX < -NakedBrowserProActivity.swipeSlop ) {
                                int action = Integer.valueOf(NakedBrowserProActivity.prefs.getString("bottomrightcornerswipeleft","0"));
                                // && binds tighter than ||, so this branch is also taken for a
                                // down in the left corner whenever "bottomleftcornerswiperight" is
                                // set. It then runs the right-corner action, which may be 0 and do
                                // nothing, and "bottomswipeleft" does not run for that swipe.
                                if( action > 0 && downX > NakedBrowserProActivity.screenRight - NakedBrowserProActivity.cornerSize || downX - NakedBrowserProActivity.screenLeft < NakedBrowserProActivity.cornerSize && Integer.valueOf(NakedBrowserProActivity.prefs.getString("bottomleftcornerswiperight","0")) > 0 ) {
                                    if( !shouldSkipAction(action,currentX - startX) ) {
                                        runGestureAction(action,false);
                                        startX = currentX;
                                        return true;
                                    }
                                }else if( downX - NakedBrowserProActivity.screenLeft > NakedBrowserProActivity.cornerSize
                                        || NakedBrowserProActivity.prefs.getString("bottomleftcornerswiperight","0").equals("0") )
                                {
                                    action = Integer.valueOf(NakedBrowserProActivity.prefs.getString("bottomswipeleft","0"));
                                    if( action > 0 && !shouldSkipAction(action,currentX - startX) ) {
                                        runGestureAction(action,false);
                                        startX = currentX;
                                        return true;
                                    }
                                }
                            }else if( currentX - startX > NakedBrowserProActivity.swipeSlop ) {
                                int action = Integer.valueOf(NakedBrowserProActivity.prefs.getString("bottomleftcornerswiperight","0"));
                                // Mirror of the leftward case, with the same operator grouping: a
                                // down in the right corner while "bottomrightcornerswipeleft" is
                                // set is claimed here.
                                if( action > 0 && downX - NakedBrowserProActivity.screenLeft < NakedBrowserProActivity.cornerSize || downX > NakedBrowserProActivity.screenRight - NakedBrowserProActivity.cornerSize && Integer.valueOf(NakedBrowserProActivity.prefs.getString("bottomrightcornerswipeleft","0")) > 0 ) {
                                    if( !shouldSkipAction(action,currentX - startX) ) {
                                        runGestureAction(action,false);
                                        startX = currentX;
                                        return true;
                                    }
                                }else if( downX < NakedBrowserProActivity.screenRight - NakedBrowserProActivity.cornerSize
                                        || NakedBrowserProActivity.prefs.getString("bottomrightcornerswipeleft","0").equals("0") )
                                {
                                    action = Integer.valueOf(NakedBrowserProActivity.prefs.getString("bottomswiperight","0"));
                                    if( action > 0 && !shouldSkipAction(action,currentX - startX) ) {
                                        runGestureAction(action,false);
                                        startX = currentX;
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
                // During a zoom the move goes to the WebView without side-menu handling.
                if( zoomActive )
                    break;
                // With the side menu open, moving back left more than dismissDistance from the
                // rightmost point closes menus and panels.
                if( sideMenuOpen ){
                    if( maxX < currentX )
                        maxX = currentX;
                    if( maxX - currentX > NakedBrowserProActivity.dismissDistance ){
                        activity.hideMenus();
                        activity.hidePanels();
                        edgeGesture = sideMenuOpen = topMenuOpen = topMenuPending =  false;
                    }else if( edgeGesture )
                        return true;
                }else if( getScrollX() == 0 ){
                    if( minY > currentY )
                        minY = currentY;
                    else if( maxY < currentY )
                        maxY = currentY;
                    if( (currentX - prevX)>0 && maxY - minY < NakedBrowserProActivity.cornerSize && currentX - startX >NakedBrowserProActivity.edgeSize ) {
                        String sideMenuGesture = NakedBrowserProActivity.prefs.getString("sideMenuGesture","0");
                        if( sideMenuGesture.equals("0") ){
                            if( downX - NakedBrowserProActivity.screenLeft < NakedBrowserProActivity.cornerSize ) {
                                activity.showSideMenu(false);
                                sideMenuOpen = true;
                            }
                        } else if( sideMenuGesture.equals("2") ){
                            sideMenuTime = System.currentTimeMillis();
                            if( sideMenuTime-sideMenuPrevTime<900 ){
                                activity.showSideMenu(false);
                                sideMenuOpen = true;
                            }
                        }else if( !sideMenuGesture.equals("4") ){
                            activity.showSideMenu(false);
                            sideMenuOpen = true;
                        }
                    }
                }
                else if( edgeGesture ){
                    if( downX - NakedBrowserProActivity.screenLeft < NakedBrowserProActivity.cornerSize
                            && currentX - downX > NakedBrowserProActivity.swipeDistance
                            && (NakedBrowserProActivity.prefs.getString("sideMenuGesture","0").equals("0")
                            || NakedBrowserProActivity.prefs.getString("sideMenuGesture","0").equals("3")) )
                    {
                        activity.showSideMenu(false);
                        sideMenuOpen = true;
                    }
                }
                else
                    startX = currentX;
                break;
            }
            // Ignores synthetic events. Resets per-gesture state and seeds every extent with the
            // raw down point, then hides menus and panels.
            case MotionEvent.ACTION_DOWN: {
                if (touchSimulating)
                    break;
                if (Build.VERSION.SDK_INT > 20) {
                    maxRawX = minRawX = event.getRawX();
                    maxRawY = minRawY = event.getRawY();
                }
                gestureState = 0;
                multiTouch = tab.hasPicture = actionConsumed = zoomActive = false;
                tab.linkTouched = NakedBrowserProActivity.linkTouched;
                if( !hasFocus() )
                    requestFocusSafe(View.FOCUS_DOWN);
                activity.hideMenus();
                activity.hidePanels();
                maxX = minX = currentX = startX = event.getRawX();
                maxY = minY = currentY = startY = event.getRawY();
                downTime = System.currentTimeMillis();
                // A second down counts as a double tap when it comes within 501 ms of the previous
                // down (and after more than 101 ms below API 19) and lies within tapSlop of both
                // the previous down and up points. Example: previous tap at (300,500), new down at
                // (305,498) 250 ms later with tapSlop 20 gives state 1 and centres zoom there.
                if( downTime-previousDownTime < 501 && (Build.VERSION.SDK_INT>18 || downTime-previousDownTime>101) && Math.abs(downX-startX)<=NakedBrowserProActivity.tapSlop && Math.abs(downY-startY)<=NakedBrowserProActivity.tapSlop && Math.abs(upX-startX)<=NakedBrowserProActivity.tapSlop && Math.abs(upY-startY)<=NakedBrowserProActivity.tapSlop ){
                    gestureState = 1;
                    zoomCenterX = startX;
                    zoomCenterY = startY;
                    zoomActive = false;
                } else if( NakedBrowserProActivity.tapHidesMenus )
                    activity.onSingleTap(true);
                // Updated only after the double-tap test has used the old value.
                previousDownTime = downTime;
                downX = startX;downY = startY;
                // Edge bands are the top within edgeSize, and the left and bottom within 1.8 ×
                // edgeSize; there is no right-edge band.
                if( startY - NakedBrowserProActivity.screenTop < NakedBrowserProActivity.edgeSize || startX - NakedBrowserProActivity.screenLeft < NakedBrowserProActivity.edgeSize*1.8 || startY > NakedBrowserProActivity.screenBottom - NakedBrowserProActivity.edgeSize*1.8 )
                    edgeGesture = true;
                else
                    edgeGesture = false;
               topMenuPending = sideMenuOpen = topMenuOpen = false;
               // Below API 19, with double-tap zoom turned off, the second down is swallowed so
               // the WebView's own double-tap zoom does not run.
               if( Build.VERSION.SDK_INT < 19 && gestureState == 1 && !NakedBrowserProActivity.prefs.getBoolean("doubletapactionzoom",true) )
                   return true;
               // A down inside an enabled bottom hotspot is swallowed unless hotspots are
               // suppressed; at this point the touch extent is just the down point.
               if( edgeGesture && !hotspotSuppressed && ((!NakedBrowserProActivity.prefs.getString("bottomrighthotspot","0").equals("0") && inBottomRightHotspot()) || (!NakedBrowserProActivity.prefs.getString("bottomlefthotspot","0").equals("0") && inBottomLeftHotspot())) )
                   return true;
                break;
            }
            // ACTION_UP: ignores synthetic events. Above API 18, unless an action fired or the
            // state is 3, the synthetic sequence is sent after a double-tap drag, or after any
            // double tap when double-tap zoom is off.
            case MotionEvent.ACTION_UP: {
                if (touchSimulating)
                    break;
               if( Build.VERSION.SDK_INT > 18 ) {
                   if( !actionConsumed && gestureState != 3 ){
                      if( NakedBrowserProActivity.prefs.getBoolean("doubletapactionzoom",true) ){
                          if( gestureState > 1 ) simulateTouchSequence();
                      }else if( gestureState > 0 ) simulateTouchSequence();
                   }
               }
                if( !hasFocus() )
                    requestFocusSafe(View.FOCUS_UP);
                // Kept as the previous tap position for the next double-tap test.
                upX = event.getRawX();
                upY = event.getRawY();
                // When tagTouches is set, the tab id is stored with an "nbcc:" prefix.
                if( NakedBrowserProActivity.tagTouches )
                    NakedBrowserProActivity.pendingTabUrl = "nbcc:"+tab.getTabId();
                // Above API 20, a touch whose raw extent stayed under swipeSlop on both axes
                // counts as a tap. A tap on a link applies that link's site user agent and
                // JavaScript setting before the WebView follows it; a tap on a text field changes
                // nothing.
                if( Build.VERSION.SDK_INT > 20 && maxRawX-minRawX < NakedBrowserProActivity.swipeSlop && maxRawY-minRawY < NakedBrowserProActivity.swipeSlop ){
                    WebView.HitTestResult hitResult = getHitTestResult();
                    if( hitResult != null )
                        switch( hitResult.getType() ){
                            case WebView.HitTestResult.EDIT_TEXT_TYPE:
                                break;
                            case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE: {
                                SiteOption options = SiteOptions.getOptions(hitResult.getExtra());
                                try {
                                    if( options == null ) setUserAgent(BrowserTab.userAgent);
                                    else {
                                        if( options.userAgent == null ) setUserAgent(BrowserTab.userAgent);
                                        else setUserAgent(options.userAgent);
                                        if( options.javascript ) getSettings().setJavaScriptEnabled(true);
                                    }
                                }catch( NullPointerException e2 ){}
                                break;
                            }
                        }
                }
                // A quick tap within tapSlop of its down ends the suspension set by
                // startTextSelection.
                if( tab.suspended && Math.abs(upX-downX)<=NakedBrowserProActivity.tapSlop && Math.abs(upY-downY)<=NakedBrowserProActivity.tapSlop && System.currentTimeMillis()-previousDownTime<501 )
                    tab.suspended = false;
                // Double-tap states end here. A drag (state 2 or 4) relayouts after zooming and,
                // below API 19, swallows the up. A plain double tap within 501 ms, and not on an
                // enabled hotspot unless hotspots are suppressed, runs each enabled double-tap
                // option independently, so several can run.
                if( gestureState > 0 ) {
                    if( gestureState == 2 || gestureState == 4 ) {
                        gestureState = -1;
                       if( zoomActive )
                            relayoutPage();
                       if( Build.VERSION.SDK_INT < 19 )
                            return true;
                    }
                    if( gestureState == 1 && (!edgeGesture || ((Integer.valueOf(NakedBrowserProActivity.prefs.getString("bottomrighthotspot","0")) <= 0 || !inBottomRightHotspot()) && (Integer.valueOf(NakedBrowserProActivity.prefs.getString("bottomlefthotspot","0")) <= 0 || !inBottomLeftHotspot())) || hotspotSuppressed) && System.currentTimeMillis() - previousDownTime < 501 ) {
                        if( NakedBrowserProActivity.prefs.getBoolean("doubletapactionrelayout",false) )
                            try{zoomToScale(getScale(),true);}catch( Exception e ){}
                        if( NakedBrowserProActivity.prefs.getBoolean("doubletapactionfullscreen",false) ){
                            NakedBrowserProActivity.toggleFullscreen();
                        }
                        if( NakedBrowserProActivity.prefs.getBoolean("doubletapactiontopmenu",false) )
                            activity.showTopMenu(false);
                        if( NakedBrowserProActivity.prefs.getBoolean("doubletapactionbottommenu",false) )
                            if( NakedBrowserProActivity.bottomMenuMode )
                                activity.showMenuBar();
                            else
                                activity.showBottomBar();
                    }
                    gestureState = -1;
                } else if( multiTouch ){
                    multiTouch = false;
                   if( actionConsumed ){
                       if( topMenuActionPending ){
                            NakedBrowserProActivity.handler.sendEmptyMessageDelayed(108,100);
                            topMenuActionPending = false;
                        }else if( menuBarActionPending )
                            menuBarActionPending = false;
                        else if( bottomMenuActionPending )
                            bottomMenuActionPending = false;
                        return true;
                    }
                    relayoutPage();
                } else if( edgeGesture ) {
                    if( hotspotSuppressed )
                        hotspotSuppressed = false;
                    else {
                        int rightHotspotAction = Integer.valueOf(NakedBrowserProActivity.prefs.getString("bottomrighthotspot","0"));
                        int leftHotspotAction = Integer.valueOf(NakedBrowserProActivity.prefs.getString("bottomlefthotspot","0"));
                        if( rightHotspotAction > 0 && inBottomRightHotspot() ) {
                            if( System.currentTimeMillis() - previousDownTime > 650 ){
                                activity.showMessage("Temporarily disabled hotspots");
                                hotspotSuppressed = true;
                            } else {
                                hotspotSuppressed = false;
                                runGestureAction(rightHotspotAction,false);
                                if( rightHotspotAction == 14 ){
                                        activity.onTopMenuHotspot();
                                        topMenuActionPending = false;
                                } else if( rightHotspotAction == 13 )
                                    menuBarActionPending = false;
                                else if( rightHotspotAction == 17 ){
                                    activity.onBottomMenuHotspot();
                                    bottomMenuActionPending = false;
                                }
                            }
                            return true;
                        } else if( leftHotspotAction > 0 && inBottomLeftHotspot() ) {
                           if( System.currentTimeMillis() - previousDownTime > 650 ){
                                activity.showMessage("Temporarily disabled hotspots");
                               hotspotSuppressed = true;
                            } else {
                               hotspotSuppressed = false;
                                runGestureAction(leftHotspotAction, false);
                               if( leftHotspotAction == 14 ){
                                    activity.onTopMenuHotspot();
                                    topMenuActionPending = false;
                                } else if( leftHotspotAction == 13 )
                                   menuBarActionPending = false;
                                else if( leftHotspotAction == 17 ) {
                                    activity.onBottomMenuHotspot();
                                    bottomMenuActionPending = false;
                               }
                            }
                            return true;
                        }
                    }
                }
                // Any pending menu action left becomes a handler message: 108 after 100 ms, or 126
                // or 127 at once.
                if( topMenuActionPending ){
                    NakedBrowserProActivity.handler.sendEmptyMessageDelayed(108,100);
                    topMenuActionPending = false;
                } else if( menuBarActionPending ) {
                    NakedBrowserProActivity.handler.sendEmptyMessage(126);
                    menuBarActionPending = false;
                } else if( bottomMenuActionPending ) {
                    NakedBrowserProActivity.handler.sendEmptyMessage(127);
                    bottomMenuActionPending = false;
                }
                // Copies this gesture's pull times, so the next pull measures its 900 ms window
                // from them. Example: a pull at 1000 ms, then another at 1700 ms gives 700 < 900,
                // and the menu opens.
                sideMenuPrevTime = sideMenuTime;
                topMenuPrevTime = topMenuTime;
            }
        }
        // Events not returned earlier reach the WebView's own touch handling.
        return super.onTouchEvent(event);
    }
}
