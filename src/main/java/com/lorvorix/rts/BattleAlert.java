/*
 * Hosts the game's Cocos2d-x activity and connects the native engine to the platform and to the
 * analytics, ads, push, A/B test, purchase and game-service SDKs. onCreate starts those SDKs. Once
 * a device id is known, it builds a JSON string of device and app details and hands it to native
 * code through initData. The lifecycle callbacks forward each activity event to the same SDKs.
 * Static members reach the live activity through m_instance, which onCreate and onNewIntent set
 * and onDestroy clears, so static calls that dereference it need a running activity. Native code
 * sends work back through sendMessage, which posts ids to the RamPluginHandler created in
 * onCreate.
 */
package com.lorvorix.rts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import cocos2dx.ext.Native;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.chartboost.sdk.Chartboost;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.GoogleGameServiceHelper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.helpshift.HelpshiftBridge;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumActivityHelper;
import com.leanplum.LeanplumPushService;
import com.leanplum.annotations.Variable;
import com.leanplum.callbacks.VariablesChangedCallback;
import com.lorvorix.ext.DeviceHelper;
import com.lorvorix.ext.OBBManager;
import com.lorvorix.ext.RamPluginHandler;
import com.lorvorix.ext.RequestCodeMaker;
import com.lorvorix.ext.UpdateHelper;
import com.lorvorix.ext.notify.NotifyManager;
import com.lorvorix.inapp.GooglePurchase;
import com.lorvorix.rts.advertiser.ChartBoostImpl;
import com.lorvorix.rts.advertiser.GoogleAnalyticsImpl;
import com.lorvorix.rts.advertiser.TrackerBroadcastReceiver;
import com.lorvorix.rts.util.CloudAnalysisManager;
import com.testin.agent.TestinAgent;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.OpenUDID.OpenUDID_manager;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.plugin.FacebookWrapper;
import org.cocos2dx.plugin.PluginWrapper;
import org.json.JSONObject;

/**
 * Extends the Cocos2d-x activity, so the GL view comes from onCreateView and runOnGLThread, used
 * for the A/B callback, comes from that base class.
 */
public class BattleAlert extends Cocos2dxActivity {
    public final static String TAG = "BAActivity";
    public final static String PREFER_KEY_ADVERTISINGID = "AdvertisingId";
    public static final SecureRandom RANDOM = new SecureRandom();

    // Type of the dialog currently shown; "GooglePurchase" routes activity results to the IAB helper
    public static String DialogType = null;
    /**
     * Set in onCreate and onNewIntent and cleared in onDestroy. getChannel, getAppIcon,
     * getAppName, toast and alert dereference it directly, so they must only be called while an
     * activity is live.
     */
    private static BattleAlert m_instance = null;

    /**
     * Created in onCreate only after the expansion-file check passes. Until then, sendMessage
     * drops every id other than the test id because it finds this null.
     */
    private RamPluginHandler theMsgHandler = null;
    /**
     * Fetched with meta-data in onCreate and left null if the lookup throws. In that case
     * isRelease, getChannel and getAppIcon take their fallbacks.
     */
    private ApplicationInfo appInfo = null;
    /**
     * Empty until initGameData reads the SERVER_URL meta-data. isRelease compares it with
     * "release" only when appInfo is missing.
     */
    public String mStrServerUrl = "";

    boolean isFBStateChange = false;
    /**
     * Set once a background advertising-id fetch has started and never cleared in this class, so
     * getAdvertisingId starts at most one fetch per process.
     */
    private static boolean isGetingAdvertisingId = false;

    /**
     * Filled from /system/build.prop by checkSys. Null means the key was not found, and
     * initGameData then uses the matching Build field.
     */
    private String sysMODEL = null;
    private String sysPRODUCT = null;
    private String sysFINGERPRINT = null;
    /**
     * Created lazily by getHelper, so it exists whichever of getResources, setContentView or the
     * lifecycle callbacks asks first.
     */
    private LeanplumActivityHelper helper;
    /**
     * Stays null if its constructor throws or if onCreate returns early for the expansion-file
     * download. The lifecycle methods check for null, while getGameServiceHelper throws.
     */
    private GoogleGameServiceHelper mGameServiceHelper;
    /**
     * Created at the start of onCreate, before any early return, on the main thread, so toast can
     * post to the main thread once onCreate has run.
     */
    private Handler mHandler;

    /**
     * Reports a release build when the manifest's debuggable flag is clear. If appInfo is null the
     * flag read throws, and the catch decides instead. Any mStrServerUrl other than exactly
     * "release" counts as debug, which includes the empty value it holds before initGameData runs.
     */
    public boolean isRelease() {
        boolean isRelease = true;
        try {
            int flags = this.appInfo.flags;
            if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                isRelease = false;
            }
        } catch (Exception e) {
            if (!"release".equals(this.mStrServerUrl))
                isRelease = false;
        }
        return isRelease;
    }

    public void traceLog(String log) {
        this.traceLog(log, false);
    }

    /**
     * Sends the text to the debug log and to Testin breadcrumbs, each in its own try so a failing
     * sink does not stop the other. With the flag set, it also reports the text to AppsFlyer as an
     * af_login event whose af_description carries it. It never throws.
     */
    public void traceLog(String log, boolean sendToAppsFlyerForInit) {
        try {
            log(log);
        } catch (Exception e) {
        }
        try {
            TestinAgent.leaveBreadcrumb(log);
        } catch (Exception e) {
        }

        if (sendToAppsFlyerForInit) {
            try {
                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("af_content_type", "MainActivity");
                eventValue.put("af_description", log);
                AppsFlyerLib.trackEvent(getApplicationContext(), "af_login", eventValue);
            } catch (Throwable e) {
            }
        }
    }

    public RamPluginHandler getPluginHandler() {
        return theMsgHandler;
    }

    public boolean onAppExit() {
        return true;
    }

    /**
     * Tells the base activity whether a Google purchase screen is showing. The flag is cleared in
     * onCreate and after each activity result outside the game-helper range.
     */
    @Override
    protected boolean isShowPurchasingIAB() {
        return GooglePurchase.mPurchaseShow;
    }

    /**
     * Below KitKat nothing changes. Otherwise the current flags are read from the decor view.
     * Because every inner version test is at or below KitKat, hide-navigation, fullscreen and
     * immersive-sticky are all cleared when visible is true and all set when it is false. The
     * result is written back in one call.
     */
    public void setSystemUIVisible(boolean visible) {
        int apilevel=Build.VERSION.SDK_INT;
        if (apilevel >= Build.VERSION_CODES.KITKAT){
            View decorView = getWindow().getDecorView();
            int  uiOptions=decorView.getSystemUiVisibility();
            boolean isImmersiveModeFlagEnabled;
            // Immersive-sticky is on exactly when OR-ing it in leaves the flags unchanged. This
            // value only chooses the log line.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                isImmersiveModeFlagEnabled=(uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions;
            else
                isImmersiveModeFlagEnabled = false;
            if (isImmersiveModeFlagEnabled) {
                Log.i(TAG, "Is immersive mode mode on. ");
            } else {
                Log.i(TAG, "Is immersive mode mode off.");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (visible)
                    uiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                else
                    uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (visible)
                    uiOptions &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
                else
                    uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (visible)
                    uiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                else
                    uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    private LeanplumActivityHelper getHelper() {
        if (helper == null) {
            helper = new LeanplumActivityHelper(this);
        }
        return helper;
    }

    /**
     * Throws IllegalStateException instead of returning null when construction failed or onCreate
     * returned early, so callers fail at once rather than on a later dereference.
     */
    public GoogleGameServiceHelper getGameServiceHelper() {
        if (mGameServiceHelper == null) {
            throw new IllegalStateException("mGameServiceHelper is null");
        }
        return mGameServiceHelper;
    }

    /**
     * Runs when a device id is available, either directly from onCreate or from the OpenUDID
     * callback. It builds and sends the device JSON first, then starts Testin with the release or
     * debug key and tags its reports with the device id.
     */
    private void onDeviceIdInitialized() {
        this.traceLog("BA.onCreate.IGD.begin", true);

        this.initGameData();

        this.traceLog("BA.onCreate.IGD.end", true);
        if (isRelease()) {
            Log.d(TAG, "releasebuild");
            TestinAgent.init(this, "YOUR_TESTIN_RELEASE_APP_KEY", "android_market_global");
            TestinAgent.setUserInfo(DeviceHelper.getDeviceId());
            TestinAgent.setLocalDebug(false);
        } else {
            Log.d(TAG, "debugbuild");
            TestinAgent.init(this, "YOUR_TESTIN_DEBUG_APP_KEY", "android_market_global");
            TestinAgent.setUserInfo(DeviceHelper.getDeviceId());
            TestinAgent.setLocalDebug(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        mHandler = new Handler();
        m_instance = this;
        try {
            // Read before super.onCreate so isRelease can check the debuggable flag from the first
            // traceLog onward.
            this.appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
        } catch (Exception e) {
            if (e != null) {
                Log.d("debug", e.getMessage());
            }
        }
        // Fullscreen is requested on the window before super.onCreate sets up the view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        this.traceLog("BA.onCreate.begin", true);

        // When the expansion file still has to be downloaded, the rest of startup is skipped. No
        // SDKs, no plugin handler, no game-service helper and no device data are set up in this
        // pass.
        if (OBBManager.needDownloadOBB(BattleAlert.this)) {
            return;
        }
        try {
            MobclickAgent.setDebugMode(true);
            MobclickAgent.updateOnlineConfig(this);
        } catch (Throwable t) {

        }
        try {
            this.initAppsFlyerSDK();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A stored device id lets startup continue at once. Otherwise OpenUDID is synced and
        // onDeviceIdInitialized runs from its callback, possibly after onCreate has returned, so
        // the native device data can arrive late.
        String deviceId = DeviceHelper.getStoredDeviceId();
        if (deviceId != null && !deviceId.isEmpty()) {
            onDeviceIdInitialized();
        } else {
            this.traceLog("BA.onCreate.udid.sync");
            OpenUDID_manager.sync(getApplicationContext(), new OpenUDID_manager.OpenUDIDMgrListener() {
                @Override
                public void onInitialized() {
                    onDeviceIdInitialized();
                }
            });
        }
        this.traceLog("BA.onCreate.SKBC");
        // Above Jelly Bean MR2 the bars are hidden now. They are hidden again whenever the system
        // changes their visibility, for example after a swipe shows them.
        if (isAvaiableHideBarUI()) {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    setSystemUIVisible(false);
                }
            });
            setSystemUIVisible(false);
        }

        UpdateHelper.cancelUpdate = true;
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // initialize parameters
        theMsgHandler = new RamPluginHandler();
        // Cleared at startup so isShowPurchasingIAB starts out false.
        GooglePurchase.mPurchaseShow = false;
        HelpshiftBridge.init(this);
        try {
            // A construction failure is only printed. mGameServiceHelper then stays null and the
            // lifecycle calls skip it.
            mGameServiceHelper = new GoogleGameServiceHelper(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.traceLog("BA.onCreate.L");

        // Leanplum is configured and started before the A/B handler is registered. Any Throwable
        // here is only traced, so the game still starts without Leanplum.
        try {
            Leanplum.setAppIdForProductionMode("YOUR_LEANPLUM_APP_ID", "YOUR_LEANPLUM_PRODUCTION_KEY");
            Leanplum.setDeviceIdMode(Leanplum.DeviceIdMode.ADVERTISING_ID);
            LeanplumPushService.setGcmSenderId("YOUR_GCM_SENDER_ID"); // Set your Sender ID
            Leanplum.start(this);
            this.abtestChangedHander();
        } catch (Throwable e) {
            this.traceLog("BA.onCreate.LError", true);
        }

        // Chartboost and Google Analytics each start in their own try, so a failure in one does
        // not block the other or the rest of onCreate.
        try {
            ChartBoostImpl.getInstance().init(this);
        } catch (Throwable e) {
            this.traceLog("BA.onCreate.CError", true);
        }

        try {
            GoogleAnalyticsImpl.getInstance().init(this);
        } catch (Throwable e) {
            this.traceLog("BA.onCreate.GError", true);
        }

        this.traceLog("BA.onCreate.CN");
        this.clearNotify();

        this.traceLog("BA.onCreate.end", true);

        Log.d("com.lorvorix", "test launch by notification");
        // A launch from a notification carries this extra. Native code is then told to log in
        // through the notification path, and AppsFlyer records a push open.
        if (getIntent().hasExtra("Elex_Notify")) {
            String param = getIntent().getStringExtra("Elex_Notify");
            Log.d("com.lorvorix", "launch by Elex_Notify:" + param);
            Native.nativeLoginByNotifyMsg();
            Log.d("com.lorvorix", "launch by Elex_Notify");

            try {
                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("af_description", "Elex_Notify");
                AppsFlyerLib.trackEvent(getApplicationContext(), "af_opened_from_push_notification", eventValue);
            } catch (Exception e) {

            }
        }
    }

    @Override
    protected void onStart() {
        this.traceLog("BA.onStart.begin");

        super.onStart();
        // The super call comes first, then each SDK. The cloud-analysis and game-service calls are
        // guarded so their failures do not stop Chartboost from getting onStart.
        try {
            CloudAnalysisManager.onStart();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mGameServiceHelper != null) {
            try {
                mGameServiceHelper.onStart(this);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        ChartBoostImpl.getInstance().onStart(this);

        this.traceLog("BA.onStart.end");
    }

    private void clearNotify() {
        NotifyManager.clearParseMsgCached(this.getApplicationContext());
        NotifyManager.clearNotify(this.getApplicationContext());
    }

    @Override
    public void onStop() {
        this.traceLog("BA.onStop.begin");

        super.onStop();

        if (mGameServiceHelper != null) {
            try {
                mGameServiceHelper.onStop();
            } catch (Throwable t) {
                t.printStackTrace();
            }

        }
        // getHelper creates the Leanplum helper here if nothing has asked for it yet.
        this.getHelper().onStop();

        ChartBoostImpl.getInstance().onStop(this);
        this.traceLog("BA.onStop.end");
    }

    @Override
    public void onBackPressed() {
        this.traceLog("BA.onBackPressed.begin");
        // Chartboost gets the back key first. Only when it reports the press as unhandled does the
        // activity run its default back handling and write the end trace.
        if (!Chartboost.onBackPressed()) {
            super.onBackPressed();
            this.traceLog("BA.onBackPressed.end");
        }
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        this.traceLog("BA.onCreateView.begin");

        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // BattleAlert should create stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        // The plugin framework and Facebook wrapper are attached here because the GL view they
        // need is created in this method.
        PluginWrapper.init(this);
        PluginWrapper.setGLSurfaceView(glSurfaceView);
        FacebookWrapper.onCreate(this);

        this.traceLog("BA.onCreateView.end");

        return glSurfaceView;
    }

    public static BattleAlert getInstance() {
        return m_instance;
    }

    /**
     * Native code uses this to hand work to the Java side. Id 444444 is intercepted and calls
     * initData with the fixed string TESTDATA instead of the device JSON. Any other id is posted
     * with its parameter to theMsgHandler. With no live activity or no handler, the message is
     * dropped silently.
     */
    public static void sendMessage(int id, Object parameter) {
        if (id == 444444) {
            if (m_instance != null) {
                m_instance.initData("TESTDATA");
            }
        } else if ((m_instance != null) && (m_instance.theMsgHandler != null)) {
            Message msg = Message.obtain(m_instance.theMsgHandler, id, parameter);
            m_instance.theMsgHandler.sendMessage(msg);
        }
    }

    /**
     * Same routing as the two-argument form, but posts an empty message that carries only the id.
     */
    public static void sendMessage(int id) {
        if (id == 444444) {
            if (m_instance != null) {
                m_instance.initData("TESTDATA");
            }
        } else if ((m_instance != null) && (m_instance.theMsgHandler != null)) {
            m_instance.theMsgHandler.sendEmptyMessage(id);
        }
    }

    /**
     * Implemented in native code. It receives the device JSON built by initGameData, or TESTDATA
     * through sendMessage.
     */
    private native void initData(String strDeviceInfo);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.traceLog(String.format("BA.onActivityResult.begin[%d]->[%d]", requestCode, resultCode));
        // Game-helper request codes go to the base class first, then to the game-service helper if
        // it exists.
        if (RequestCodeMaker.isRequestCodeInType(RequestCodeMaker.APP_TYPE_GOOGLE_GAME_HELPER, requestCode)) {
            super.onActivityResult(requestCode, resultCode, data);
            if (mGameServiceHelper != null) {
                Log.i(TAG, "game service helper onActivityResult");
                mGameServiceHelper.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            // Purchase codes are routed to the IAB helper only while DialogType is GooglePurchase,
            // and fall to the base class if the helper does not consume them. Every other result
            // tries the plugin framework, then the base class, and Facebook always sees it.
            if (DialogType != null && DialogType.equals("GooglePurchase") &&
                    RequestCodeMaker.isRequestCodeInType(RequestCodeMaker.APP_TYPE_GOOGLE_PURCHASE, requestCode)) {
                if (!GooglePurchase.mHelper.handleActivityResult(requestCode, resultCode, data)) {
                    super.onActivityResult(requestCode, resultCode, data);
                }
            } else {
                if (!PluginWrapper.onActivityResult(requestCode, resultCode, data)) {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                FacebookWrapper.onAcitivityResult(requestCode, resultCode, data);
            }
            // Any result outside the game-helper range clears the purchase-shown flag, whichever
            // branch handled it.
            GooglePurchase.mPurchaseShow = false;
        }
        this.traceLog("BA.onActivityResult.end");
    }

    @Override
    protected void onResume() {
        this.traceLog("BA.onResume.begin");
        super.onResume();
        // Hides the bars again on every resume. Below KitKat setSystemUIVisible does nothing, so
        // no extra version check is needed here.
        setSystemUIVisible(false);
        AppsFlyerLib.onActivityResume(this);
        // Umeng session tracking runs only in release builds, matching the check in onPause.
        if (this.isRelease()) {
            MobclickAgent.onResume(this);
        }
        // Lets onSessionStateChange act on Facebook session changes only while the activity is
        // resumed.
        fbIsResumed = true;
        this.getHelper().onResume();
        PluginWrapper.onResume();
        ChartBoostImpl.getInstance().onAppResume(this);
        GoogleAnalyticsImpl.getInstance().onAppResume(this);

        this.traceLog("BA.onResume.end");
    }

    @Override
    protected void onPause() {
        this.traceLog("BA.onPause.begin");
        super.onPause();
        AppsFlyerLib.onActivityPause(this);
        if (this.isRelease()) {
            MobclickAgent.onPause(this);
        }
        fbIsResumed = false;
        this.getHelper().onPause();
        PluginWrapper.onPause();
        ChartBoostImpl.getInstance().onAppPause(this);
        GoogleAnalyticsImpl.getInstance().onAppPause(this);
        this.traceLog("BA.onPause.end");
    }

    @Override
    protected void onDestroy() {
        this.traceLog("BA.onDestroy.begin", true);
        super.onDestroy();
        // The purchase helper is disposed and m_instance cleared after super. From here on, static
        // helpers see no activity and sendMessage drops messages.
        GooglePurchase.disposeIAB();
        m_instance = null;
        PluginWrapper.onDestroy();
        CloudAnalysisManager.onFinished();
        ChartBoostImpl.getInstance().onDestroy(this);
    }

    /**
     * Outside Leanplum test mode, resources are returned wrapped by the Leanplum helper around the
     * base resources.
     */
    @Override
    public Resources getResources() {
        // In Leanplum test mode the plain resources are used
        return Leanplum.isTestModeEnabled() ?
                super.getResources() :
                getHelper().getLeanplumResources(super.getResources());
    }

    @Override
    public void setContentView(int layoutResID) {
        // In test mode the layout is also set on the base class. The helper call runs in both
        // modes.
        if (Leanplum.isTestModeEnabled()) {
            super.setContentView(layoutResID);
        }
        getHelper().setContentView(layoutResID);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        this.traceLog("BA.onSaveInstanceState.begin");
        super.onSaveInstanceState(outState);
        try {
            FacebookWrapper.onSaveInstanceState(outState);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.traceLog("BA.onSaveInstanceState.end");
    }


    @Override
    protected void onNewIntent(Intent intent) {
        this.traceLog("BA.onNewIntent.begin");
        super.onNewIntent(intent);
        UpdateHelper.cancelUpdate = true;
        // A re-delivered intent points the static instance back at this activity.
        m_instance = this;

        this.traceLog("BA.onNewIntent.end");
    }

    /**
     * Writes to the debug log only in non-release builds. Null content or no live activity writes
     * nothing.
     */
    public static void log(String content) {
        if (content != null && m_instance != null) {
            if (!m_instance.isRelease()) {
                Log.d(TAG, content);
            }
        }
    }


    /**
     * Shows a one-button dialog on the UI thread. It needs a live activity both when called and
     * when the runnable runs.
     */
    public static void alert(final String msg) {
        getInstance().runOnUiThread(new java.lang.Runnable() {
            @Override
            public void run() {
                android.app.AlertDialog.Builder bld = new android.app.AlertDialog.Builder(getInstance());
                bld.setMessage(msg);
                bld.setTitle("Alert");
                bld.setNeutralButton("OK", null);
                bld.create().show();
            }
        });
    }

    /**
     * Prefers the RAM_CHANNEL meta-data from appInfo and asks DeviceHelper when appInfo or its
     * meta-data bundle is missing. If the bundle exists but lacks the key, the result is null.
     */
    public static String getChannel() {
        return m_instance.appInfo != null
                && m_instance.appInfo.metaData != null
                ? m_instance.appInfo.metaData.getString("RAM_CHANNEL")
                : DeviceHelper.getMetaData("RAM_CHANNEL");
    }

    /**
     * Falls back to the framework's application info when the lookup in onCreate failed.
     */
    public static int getAppIcon() {
        return m_instance.appInfo != null
                ? m_instance.appInfo.icon
                : m_instance.getApplicationInfo().icon;
    }

    /**
     * Resolves the label through this activity's getResources, so outside test mode it goes
     * through the Leanplum wrapper.
     */
    public static String getAppName() {
        return m_instance.getResources().getString(m_instance.getApplicationInfo().labelRes);
    }

    // Collects the device info as JSON and passes it to native code
    private void initGameData() {
        try {
            String strAppVersion = DeviceHelper.getVersionName();
            String strParseInstallationId = DeviceHelper.registerPush();
            String strChannel = BattleAlert.getChannel();
            String strGmaiAddress = BattleAlert.getPrimaryGmailAddress();
            String strAdertisingId = BattleAlert.getAdvertisingId();
            String strLang = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();

            // The JSON is built by hand: each entry ends with a comma, and only the final name
            // entry has none. Intent values, model, device name and gmail go through
            // JSONObject.quote, which adds quotes and escapes. The others are placed raw between
            // quotes, so they must not contain quote characters.
            final StringBuilder sb = new StringBuilder(2048);
            sb.append("{");
            // The push entry is added only when registerPush returned a non-empty id.
            if (strParseInstallationId != null && strParseInstallationId.length() > 0) {
                sb.append(String.format("\"%s\":\"%s\",", "push", strParseInstallationId));
                Log.d(TAG, "get parse installation id: " + strParseInstallationId);
            }
            // checkSys must run before the three os entries so build.prop values can replace the
            // Build fields.
            this.checkSys();
            Intent intent = this.getIntent();
            sb.append(String.format("\"%s\":%s,", "osm", JSONObject.quote(sysMODEL == null ? Build.MODEL : sysMODEL)));
            sb.append(String.format("\"%s\":\"%s\",", "osp", sysPRODUCT == null ? Build.PRODUCT : sysPRODUCT));
            sb.append(String.format("\"%s\":\"%s\",", "osf", sysFINGERPRINT == null ? Build.FINGERPRINT : sysFINGERPRINT));
            sb.append(String.format("\"%s\":%s,", "dn", JSONObject.quote(DeviceHelper.getDeviceName())));
            sb.append(String.format("\"%s\":\"%s\",", "dv", DeviceHelper.getDeviceVersion()));
            sb.append(String.format("\"%s\":\"%s\",", "os_sdk", DeviceHelper.getDeviceSDKVersion()));
            sb.append(String.format("\"%s\":\"%s\",", "c", DeviceHelper.getCountry()));
            sb.append(String.format("\"%s\":\"%s\",", "l", DeviceHelper.getLanguage()));
            // A DeviceId extra in the launch intent overrides the DeviceHelper id. A ServerId
            // extra overrides the url entry in the same way below.
            if (intent != null && intent.hasExtra("DeviceId")) {
                sb.append(String.format("\"%s\":%s,", "id", JSONObject.quote(intent.getStringExtra("DeviceId"))));
            } else {
                sb.append(String.format("\"%s\":\"%s\",", "id", DeviceHelper.getDeviceId()));
            }
            sb.append(String.format("\"%s\":\"%s\",", "imei", DeviceHelper.getIMEI()));
            sb.append(String.format("\"%s\":\"%s\",", "mac", DeviceHelper.getMacAddress()));
            sb.append(String.format("\"%s\":\"%s\",", "vn", strAppVersion));
            sb.append(String.format("\"%s\":\"%s\",", "vn", strAppVersion));
            sb.append(String.format("\"%s\":\"%d\",", "vc", DeviceHelper.getVersionCode()));
            sb.append(String.format("\"%s\":\"%s\",", "ch", strChannel));
            sb.append(String.format("\"%s\":%s,", "gmail", JSONObject.quote(strGmaiAddress)));
            sb.append(String.format("\"%s\":\"%s\",", "aid", strAdertisingId));
            // DeviceHelper appends into the same builder between aid and url. For the text to stay
            // valid JSON, whatever it adds has to end with a comma.
            DeviceHelper.setOtherDeviceInfo(BattleAlert.getInstance(), sb);
            // Setting the server URL here also changes the fallback that isRelease uses when
            // appInfo is missing.
            this.mStrServerUrl = DeviceHelper.getMetaData("SERVER_URL");
            if (intent != null && intent.hasExtra("ServerId")) {
                sb.append(String.format("\"%s\":%s,", "url", JSONObject.quote(intent.getStringExtra("ServerId"))));
            } else {
                sb.append(String.format("\"%s\":\"%s\",", "url", this.mStrServerUrl));
            }
            sb.append(String.format("\"%s\":\"%s\"", "name", BattleAlert.getAppName()));
            sb.append("}");
            final String strDeviceInfo = sb.toString();
            // Any exception while building skips initData and is only logged, so native code gets
            // no device data from this path.
            initData(strDeviceInfo);
        } catch (Exception e) {
            Log.e(TAG, "initGameData", e);
        }
    }

    /**
     * Scans /system/build.prop line by line as ASCII. A key matches only when its fragment starts
     * after index 0: ro.product.model=M1 matches at index 2 and stores M1, the text after the
     * first equals sign. Later matching lines overwrite earlier ones. Any exception resets all
     * three fields to null.
     */
    private void checkSys() {
        try {
            String encoding = "ASCII";
            File file = new File("/system/build.prop");
            if (file.isFile() && file.exists()) {
                InputStreamReader read = new InputStreamReader(new FileInputStream(file), encoding);
                BufferedReader bufferedReader = new BufferedReader(read);
                String lineTxt = null;
                while (true) {
                    lineTxt = bufferedReader.readLine();
                    if (lineTxt == null) {
                        break;
                    }
                    if (lineTxt.indexOf(".product.model=") > 0) {
                        this.sysMODEL = lineTxt.substring(lineTxt.indexOf('=') + 1);
                    } else if (lineTxt.indexOf(".build.fingerprint=") > 0) {
                        this.sysFINGERPRINT = lineTxt.substring(lineTxt.indexOf('=') + 1);
                    } else if (lineTxt.indexOf(".product.name=") > 0) {
                        this.sysPRODUCT = lineTxt.substring(lineTxt.indexOf('=') + 1);
                    }
                }
                bufferedReader.close();
            }
        } catch (Exception e) {
            this.sysMODEL = null;
            this.sysPRODUCT = null;
            this.sysFINGERPRINT = null;
        }
    }

    /**
     * True between onResume and onPause.
     */
    private boolean fbIsResumed = false;

    /*
     * Sets up AppsFlyer, seeds its referrer from the stored BA referrer when it has none,
     * and sends the install tracking.
     */
    private void initAppsFlyerSDK() {
        Log.i("AppsFlyer", "initAppsFlyerSDK");
        AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");
        final String referrer_appflyer = AppsFlyerProperties.getInstance().getReferrer(getApplicationContext());
        final String referrer_ba = com.lorvorix.ext.DeviceHelper.getValue("AnalyticsBA2");
        final String referrer_mem = TrackerBroadcastReceiver.getAdReffer();
        Log.i("AppsFlyer", "referrer_appflyer:" + referrer_appflyer + " ,referrer_ba:" + referrer_ba + ",referrer_mem:" + referrer_mem);
        // The stored BA referrer is copied into the appsflyer-data preferences only when AppsFlyer
        // reports no referrer. The in-memory referrer is only logged.
        if (referrer_appflyer == null && referrer_ba != null) {
            // add referrer
            final SharedPreferences preferences = getApplicationContext().getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("referrer", referrer_ba);
            editor.commit();
        }

        Log.i("AppsFlyer", "sendTracking install.."+AppsFlyerProperties.getInstance().getReferrer(getApplicationContext()));
        AppsFlyerLib.sendTracking(getApplicationContext());
    }

    SessionState state;

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (fbIsResumed) {
            if (state.isOpened()) {
            }
        }
    }

    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * Skips null or empty values. Otherwise it reports a purchase event carrying the given string,
     * using the live activity's context.
     */
    public static void sendIAPSuccessEventToAppsFlyer(String sku_usdValue) {
        if (sku_usdValue != null && !sku_usdValue.isEmpty()) {
            AppsFlyerLib.sendTrackingWithEvent(getInstance().getApplicationContext(), "purchase", sku_usdValue);
        }
    }

    /**
     * Joins the names of the first two Google accounts with semicolons, keeping only those that
     * match the email pattern. Matches A and B build ";A;B", and the leading separator is cut to
     * give "A;B". With no match, or on any exception, the result is empty.
     */
    public static String getPrimaryGmailAddress() {
        String strEmailAddress = "";
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        try {
            Account[] accounts = AccountManager.get(BattleAlert.getInstance()).getAccountsByType("com.google");
            for (int i = 0; i < accounts.length && i < 2; i++) {
                Account account = accounts[i];
                if (emailPattern.matcher(account.name).matches()) {
                    strEmailAddress = strEmailAddress + ";" + account.name;
                }
            }
        } catch (Exception ex) {
            Log.e("Device.java", "getPrimaryGmailAddress error:" + ex.toString());
        }

        if (strEmailAddress.length() > 0) {
            strEmailAddress = strEmailAddress.substring(1);
        }

        return strEmailAddress;
    }

    /**
     * Returns the stored advertising id if one was saved earlier. Otherwise the first call starts
     * a thread that queries Play services, saves the id under the AdvertisingId key, and returns
     * empty at once. Later calls also return empty until that thread has saved the id.
     */
    public static String getAdvertisingId() {
        String savedId = Cocos2dxHelper.getStringForKey(PREFER_KEY_ADVERTISINGID, "");
        if (TextUtils.isEmpty(savedId)) {
            if (isGetingAdvertisingId) {
                savedId = "";
            } else {
                Thread thr = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (BattleAlert.m_instance != null) {
                                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(BattleAlert.m_instance);
                                String sAdId = adInfo.getId();
                                Cocos2dxHelper.setStringForKey(PREFER_KEY_ADVERTISINGID, sAdId);
                            }
                        } catch (IOException e) {
                            Log.d("!!========getAdvertsingID=========%s! ", "IOException");
                        } catch (GooglePlayServicesNotAvailableException e) {
                            Log.d("!!========getAdvertsingID=========%s! ", "GooglePlayServicesNotAvailableException");
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (GooglePlayServicesRepairableException e) {
                            e.printStackTrace();
                        }
                    }
                });
                thr.start();
                isGetingAdvertisingId = true;
                savedId = "";
            }
        }

        return savedId;
    }

    /**
     * Leanplum variables with local defaults of "true". The library updates these fields, and
     * abtestChangedHander forwards their current values to native code.
     */
    @Variable
    public static String ABTestPersianRechargeGear = "true";
    @Variable
    public static String TestPersianGear2 = "true";
    @Variable
    public static String ABTestPerian2ndTime = "true";

    /**
     * Registers a callback that runs whenever Leanplum variables change. It passes all three A/B
     * values to native code on the GL thread instead of the thread the callback arrives on.
     */
    private void abtestChangedHander() {
        Leanplum.addVariablesChangedHandler(new VariablesChangedCallback() {
            @Override
            public void variablesChanged() {
                BattleAlert.this.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Native.nativeSetABTestValue("ABTestPersianRechargeGear", ABTestPersianRechargeGear);
                        Native.nativeSetABTestValue("TestPersianGear2", TestPersianGear2);
                        Native.nativeSetABTestValue("ABTestPerian2ndTime", ABTestPerian2ndTime);
                    }
                });
            }
        });
    }

    /**
     * True from KitKat onward, the first API level above Jelly Bean MR2.
     */
    public static boolean isAvaiableHideBarUI() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
            return false;
        else
            return true;
    }

    /**
     * Compares the top task's activity class name with this class's package as a prefix. A top
     * activity com.lorvorix.rts.BattleAlert gives true, and a null name gives false.
     */
    public static boolean isAppInForeground(Context context) {
        boolean result = false;
        String packageName = BattleAlert.class.getPackage().getName();
        String topActivityClassName = getTopActivityName(context);
        if (packageName != null && topActivityClassName != null && topActivityClassName.startsWith(packageName)) {
            Log.d("debug", "isAppInForeground true");
            result = true;
        } else {
            Log.d("debug", "isAppInForeground false");
        }
        return result;

    }

    /**
     * Asks ActivityManager for one running task and returns its top activity's class name. Returns
     * null when the list is null or empty.
     */
    public static String getTopActivityName(Context context) {
        String topActivityClassName = null;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
        if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
            topActivityClassName = runningTaskInfos.get(0).topActivity.getClassName();
        }
        return topActivityClassName;
    }

    /**
     * Posts a long toast of the given string resource id to the handler made in onCreate, so it
     * can be called from any thread while the activity exists.
     */
    public static void toast(final int content) {
        m_instance.mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(m_instance, content, Toast.LENGTH_LONG).show();
            }
        });
    }
}
