/*
 * Hosts a web-based game inside a WebView and connects it to native device services: login URL
 * building, a tab bar, sounds, banner ads, push registration and in-app purchases. onCreate reads
 * manifest metadata into static flags, adds an optional banner ad, registers for C2DM, wires the
 * WebView with this activity exposed to page scripts as "android", builds the tab bar and loads
 * the login page. Page loads made through loadPage prefix the host and hand the URL to the web
 * view client, and urlCallback keeps the tab bar and ad in step with each page. Purchases go
 * through an Amazon store manager or IabHelper, depending on marketSource, and completed purchases
 * are reported back to the server as page loads. Subclasses supply layouts, resource ids, host,
 * secrets and sounds through the abstract getters.
 */
package com.belratix.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.c2dm.C2DMBaseReceiver;
import com.belratix.base.util.iap.IabHelper;
import com.belratix.base.util.iap.IabResult;
import com.belratix.base.util.iap.Inventory;
import com.belratix.base.util.iap.Purchase;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Implements OnCompletionListener so that the single mediaPlayer is released when a sound ends,
 * which lets the next sound start.
 */
public abstract class Storm8MainActivity extends Activity implements MediaPlayer.OnCompletionListener {

    public static final boolean DEBUG_LOGGING = false;
    public static final String LOG_TAG = "Storm8";

    /**
     * These are the query parameter names that invokeCallback looks for; a tap sound plays only
     * when its value is exactly "true".
     */
    public static final String INVOKE_SOUND_CAF_PARAM = "invokeSoundCAF";
    public static final String INVOKE_TAP_SOUND_PARAM = "invokeTapSound";
    public static final String VALUE_TRUE = "true";

    /**
     * Set from the market_source metadata in onCreate; the value "amazon" switches purchases to
     * the Amazon path, and the value is sent as the source parameter on login.
     */
    public static String marketSource = "";
    /**
     * True only when the enable_iap metadata is set and the static initializer loaded
     * IntentSender.
     */
    public static boolean enableIap = false;

    public static boolean enableAdMob = false;

    /**
     * Read from point_package_value metadata; when non-zero, login goes to apoints.php with this
     * value as fpts, and the value is also appended to the pf hash input.
     */
    public static int pointPackageValue = 0;

    protected int iapSupported = 0;

    /**
     * Used as asid only in QA builds, and only when both ANDROID_ID and the telephony device id
     * are null.
     */
    private static final String EMULATOR_UDID = "200142d4dfd4c87b";

    protected ViewGroup tabBar;
    protected WebView webView;
    protected WebViewClient webViewClient;

    private AdView adView;

    /**
     * Describes one tab: its icon resource, its label text, and the page path that the button
     * loads and that switchTab matches against the current URL.
     */
    protected static class TabButtonInfo {
        int imageId;
        String label;
        String pageUrl;

        public TabButtonInfo(int imageId, String label, String pageUrl) {
            this.imageId = imageId;
            this.label = label;
            this.pageUrl = pageUrl;
        }
    }

    /**
     * startBuyActivity calls this through reflection when it is set; when it is null, the
     * PendingIntent is sent directly.
     */
    private Method startIntentSender;
    /**
     * Parameter types for a reflective startIntentSender call; stays null when IntentSender cannot
     * be loaded, which also keeps enableIap false.
     */
    private static Class<?>[] START_INTENT_SENDER_SIG = null;

    static {
        try {
            Class<?> intentSenderClass = Class.forName("android.content.IntentSender");

            START_INTENT_SENDER_SIG = new Class[] {
                intentSenderClass, Intent.class, int.class, int.class, int.class
            };
        } catch (Exception e) {
            // IntentSender is not available; in-app purchases stay disabled.
        }
    }

    /**
     * Reused argument array for each reflective call; its five slots match
     * START_INTENT_SENDER_SIG.
     */
    private Object[] startIntentSenderArgs = new Object[5];

    /**
     * The recruit page uses the default background unless a subclass overrides this method.
     */
    public int getRecruitBg() {
        return getDefaultBg();
    }

    public abstract TabButtonInfo[] getTabButtons();

    public abstract String getAppName();

    public abstract int getTabButtonLayout();

    public abstract int getTabBarId();

    public abstract int getWebViewId();

    public abstract int getMainLayout();

    public abstract int getContentId();

    public abstract String getHostPrefix();

    public abstract String getClientVersion();

    public abstract String getC2DMSenderId();

    public abstract String getPfSecret();

    public abstract int getMissionsBg();

    public abstract int getDefaultBg();

    public abstract int getBankBg();

    public abstract int getFightBg();

    public abstract int getEquipmentBg();

    public abstract int getHospitalBg();

    public abstract int getMenuId();

    public abstract int getTabButtonBgId();

    public abstract int getTabButtonImageId();

    public abstract int getTabButtonLabelId();

    /**
     * Redeclared abstract so that each subclass supplies the intent that onCreate starts for a
     * result with request code 0.
     */
    public abstract Intent getIntent();

    public abstract boolean isQA();

    public abstract int getSoundResource(String param);

    public abstract String getAdMobId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below for the content layout, web
        // view and tab bar.
        setContentView(getMainLayout());
        // Any exception here, including a missing package entry, skips all four flag reads and
        // leaves them at their earlier static values.
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo =
                packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            if (metaData != null) {
                pointPackageValue = metaData.getInt("point_package_value");
                String str = metaData.getString("market_source");
                if (str != null) {
                    marketSource = str;
                }
                // IAP needs both the metadata flag and the IntentSender signature from the static
                // initializer.
                enableIap = metaData.getBoolean("enable_iap") && START_INTENT_SENDER_SIG != null;
                enableAdMob = metaData.getBoolean("enable_admob");
            }
        } catch (Exception e) {
          // missing metadata is ignored
        }

        // The banner is added after the views already in the content layout.
        LinearLayout contentLayout = (LinearLayout) findViewById(getContentId());
        if (enableAdMob) {
            adView = new AdView(this, AdSize.BANNER, getAdMobId());
            contentLayout.addView(adView);
        }

        // Set before any loadPage call, so that the first matching page load can attach the device
        // token once the token exists.
        needToSendDeviceToken = C2DMBaseReceiver.isC2DMEnabled();
        if (needToSendDeviceToken) {
            C2DMBaseReceiver.registerC2DM(getApplicationContext(), getC2DMSenderId());
        }

        // Static handle for other classes; it is replaced by whichever instance was created last.
        instance = this;
        webViewClient = new Storm8WebViewClient(this);
        webView = (WebView) findViewById(getWebViewId());
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Passing true also removes cached disk files, so pages are fetched again on each
        // creation.
        webView.clearCache(true);
        // Exposes this activity's public methods to page scripts as the object named android.
        webView.addJavascriptInterface(this, "android");
        webView.setWebChromeClient(new Storm8WebChromeClient(this));

        // The version strings compare as text, so for example "2.1" sorts below "2.2" and gets the
        // black background on that model.
        if (Build.MODEL.equals("Droid") && Build.VERSION.RELEASE != null &&
            Build.VERSION.RELEASE.compareTo("2.2") < 0) {
            webView.setBackgroundColor(Color.BLACK);
        }

        // The tab bar is built before checkPlayerlogin loads the first page, so refreshTabBar has
        // buttons to select.
        initTabBar();
        checkPlayerlogin();
        startActivityForResult(getIntent(), 0);
    }

    private static Storm8MainActivity instance;
    public static Storm8MainActivity instance() {
        return instance;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, after onCreate has set enableIap and marketSource; on the Amazon
        // path, isIAPSupported depends on the store manager created here.
        initIap();
    }

    /**
     * Stores the form data in the public currentFormData field, then passes the web view's current
     * URL back through the web view client's shouldOverrideUrlLoading.
     */
    public void interceptFormData(String formData) {
        currentFormData = formData;
        webViewClient.shouldOverrideUrlLoading(webView, webView.getUrl());
    }

    @Override
    protected void onResume() {
        super.onResume();

        resetIAPSupported();
    }

    /**
     * Empties the st cookie for the host; CookieSyncManager is created first, as older platforms
     * require before CookieManager is used.
     */
    protected void deleteSessionCookie() {
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(getHostPrefix(), "st=");
    }

    /**
     * Builds the login URL from the device ids, a pf hash, the client version, the model and the
     * OS release, then clears the session cookie and loads the URL; the network dialog's Retry
     * button and back key call this again.
     */
    public void checkPlayerlogin() {
        String asid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String adid = tManager.getDeviceId();
        // ANDROID_ID is preferred and the telephony device id is the fallback; adid keeps its own
        // value either way.
        if (asid == null) {
            asid = adid;
        }
        // With no id at all, only QA builds continue with the fixed id; other builds show dialog 1
        // and return without loading a page.
        if (asid == null) {
            asid = EMULATOR_UDID;
            if (!isQA()) {
                showDialog(1);
                return;
            }
        }
        if (adid == null) {
            adid = "";
        }

        // pf is computed from the final asid, so a QA build with no device id hashes the fixed id.
        String pf = calculatePF(asid);
        if (pf == null) {
            pf = "";
        }

        String version = getClientVersion();
        if (version == null) {
            version = "";
        }

        String model = Build.MODEL;
        if (model == null) {
            model = "Unknown";

        }

        String sv = Build.VERSION.RELEASE;
        if (sv == null) {
            sv = "Unknown";
        }

        String url;
        // Example: a pointPackageValue of 100 gives "/apoints.php?fpts=100&version=...", otherwise
        // "/aindex.php?version=..."; asid is sent as both asid and udid.
        if (pointPackageValue != 0) {
            url = "/apoints.php?fpts=" + pointPackageValue + "&";
        } else {
            url = "/aindex.php?";
        }

        url += "version=" + URLEncoder.encode(version) + "&asid=" + URLEncoder.encode(asid) +
            "&adid=" + URLEncoder.encode(adid) + "&udid=" + URLEncoder.encode(asid) +
            "&pf=" + URLEncoder.encode(pf) + "&model=" + URLEncoder.encode(model) +
            "&sn=" + URLEncoder.encode("Android") + "&sv=" + URLEncoder.encode(sv) +
            "&source=" + URLEncoder.encode(marketSource);

        // The st cookie is emptied before this load, so the login request does not carry the old
        // session value.
        deleteSessionCookie();
        loadPage(url);
    }

    /**
     * Posts to the UI thread because view work must run there; each call requests a new banner ad
     * when one exists, then updates the tab bar for the URL.
     */
    public void urlCallback(final String url) {
        runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    if (Storm8MainActivity.this.adView != null) {
                      Storm8MainActivity.this.adView.loadAd(new AdRequest());
                    }
                    refreshTabBar(url);
                }
            }
        );
    }

    /**
     * At most one sound plays at a time; onCompletion releases the player and clears this field.
     */
    protected MediaPlayer mediaPlayer;
    /**
     * Splits the action on ? and &, then splits each piece on =. Example:
     * "cb?invokeSoundCAF=win&invokeTapSound=true" yields cb, invokeSoundCAF=win and
     * invokeTapSound=true; the win sound starts, and the tap sound is skipped because mediaPlayer
     * is then non-null. A piece with no = gets an empty value.
     */
    public void invokeCallback(String action) {
        String [] params = action.split("[?&]");
        for (String param : params) {
            String [] array = param.split("=");
            String paramName = array[0];
            String paramValue = "";
            if (array.length > 1) {
                paramValue = array[1];
            }
            if (paramName != null && paramName.equals(INVOKE_SOUND_CAF_PARAM)) {
                // A soundId of 0 is treated as no sound and playback is skipped.
                int soundId = getSoundResource(paramValue);
                if (mediaPlayer == null && soundId != 0) {
                    mediaPlayer = MediaPlayer.create(this, soundId);
                    mediaPlayer.setOnCompletionListener(this);
                    mediaPlayer.start();
                }
            }
            if (paramName != null && paramName.equals(INVOKE_TAP_SOUND_PARAM) &&
                paramValue.equals(VALUE_TRUE))
            {
                int soundId = getSoundResource("tap");
                if (mediaPlayer == null && soundId != 0) {
                    mediaPlayer = MediaPlayer.create(this, soundId);
                    mediaPlayer.setOnCompletionListener(this);
                    mediaPlayer.start();
                }
            }
        }
    }

    /**
     * postInvalidate lets this be called from a non-UI thread to request a redraw.
     */
    public void invalidateWebview() {
        webView.postInvalidate();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Releases the player and clears the field so that invokeCallback can start the next
        // sound.
        mediaPlayer.release();
        mediaPlayer = null;
    }


    /**
     * Returns the MD5 of "asid:secret", or "asid:secret:points" when pointPackageValue is
     * non-zero, as lowercase hex; the 16 digest bytes give 32 characters. If MD5 is unavailable,
     * the result is an empty string.
     */
    protected String calculatePF(String asid) {
        StringBuffer hexDigest = new StringBuffer();
        try {
            String dataToHash = asid + ":" + getPfSecret();
            if (pointPackageValue != 0) {
                dataToHash = dataToHash + ":" + pointPackageValue;
            }

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] hashData = md5.digest(dataToHash.getBytes());
            for (int i = 0; i < hashData.length; i++) {
                String byteHex = Integer.toHexString(0xFF & hashData[i]);
                // Pads single-digit bytes so that every byte takes two characters; for example,
                // 0x0a becomes "0a" rather than "a".
                if (byteHex.length() == 1) {
                    hexDigest.append('0');
                }
                hexDigest.append(byteHex);
            }
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return hexDigest.toString();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnValue;

        // Back on /home.php closes the activity, and back on any other page loads /home.php; the
        // key is consumed in both cases, even when the URL cannot be parsed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                URL url = new URL(webView.getUrl());
                String urlPath = url.getPath();
                if (urlPath.equals("/home.php")) {
                    finish();
                } else {
                    loadPage("/home.php");
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            returnValue = true;
        } else {
            returnValue = super.onKeyDown(keyCode, event);
        }
        return returnValue;
    }

    /**
     * Dialog ids are 0 for quit confirmation, 1 for a missing device id, 2 for network retry, 3
     * for the purchase result and 4 for purchase failure; any other id yields a plain empty
     * dialog.
     */
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id) {
        case 0:
            builder
                .setTitle(getAppName())
                .setMessage("Are you sure you want to quit?")
                .setCancelable(false)
                .setPositiveButton(
                    "Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    })
                .setNegativeButton(
                    "No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            break;
        case 1:
            builder
                .setTitle("Failure To Connect")
                .setMessage("Device is missing Android ID.")
                .setCancelable(false)
                .setPositiveButton(
                    "Quit",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            break;
        case 2:
            // Retry and the back key both rerun checkPlayerlogin; unlike the other dialogs, this
            // one is cancelable, and onKey returns false so default back handling still runs.
            builder
                .setTitle("Network Problem")
                .setMessage("Please check your internet connection.")
                .setPositiveButton(
                    "Retry",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            checkPlayerlogin();
                            dialog.dismiss();
                        }
                    })
                .setNegativeButton(
                    "Quit",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    })
                .setOnKeyListener(
                    new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                                checkPlayerlogin();
                            return false;
                        }
                    });
            break;
        case 3:
            // onPrepareDialog replaces this title and message with favorDialogTitle and
            // favorDialogMessage each time the dialog is shown.
            builder
                .setTitle("Thanks for your purchase")
                .setMessage("You've successfully bought 60 gems")
                .setCancelable(false)
                .setPositiveButton("OK", null);
            break;
        case 4:
            builder
                .setTitle("Purchase Failure")
                .setMessage("Purchase failed, please try again.")
                .setCancelable(false)
                .setPositiveButton("OK", null);
            break;
        }
        return builder.create();
    }

    /**
     * Page URL saved by iapCallback when a purchase starts; iapResultCallback reloads it after the
     * result arrives.
     */
    private String favorUrl = null;
    /**
     * Texts set by iapResultCallback that onPrepareDialog puts into dialog 3.
     */
    private String favorDialogTitle = "";
    private String favorDialogMessage = "";

    public String currentFormData = null;

    /**
     * Runs before each showing of a managed dialog, so dialog 3 shows the latest purchase texts
     * even though onCreateDialog built it only once.
     */
    public void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 3:
            AlertDialog ad = (AlertDialog) dialog;
            ad.setTitle(favorDialogTitle);
            ad.setMessage(favorDialogMessage);
            break;
        }
    }

    protected boolean loadPage(String newPage) {
        // append the C2DM device token once, on the first matching page
        if ((newPage.contains("apoints.php") ||
            newPage.contains("aindex.php") ||
            newPage.contains("home.php") ||
            newPage.contains("missions.php") ||
            newPage.contains("fight.php") ||
            newPage.contains("equipment.php") ||
            newPage.contains("group.php")) &&
            needToSendDeviceToken && C2DMBaseReceiver.deviceToken != null &&
            C2DMBaseReceiver.deviceToken.length() > 0)
        {
            // Example: "/home.php" becomes "/home.php?dt=TOKEN", "/aindex.php?version=1" gets
            // "&dt=TOKEN", and a path ending in "?" gets "dt=TOKEN" directly.
            if (newPage.indexOf('?') < 0) {
                newPage += '?';
            } else if (!newPage.endsWith("?")) {
                newPage += '&';
            }
            newPage += "dt=" + URLEncoder.encode(C2DMBaseReceiver.deviceToken);
            // Cleared so that the token is sent only on the first matching load after it became
            // available.
            needToSendDeviceToken = false;
        }
        String url = "http://" + getHostPrefix() + newPage;
        webViewClient.shouldOverrideUrlLoading(webView, url);
        return true;
    }

    /**
     * Does nothing when the layout has no tab bar, and hides the bar when there are no buttons.
     */
    protected void initTabBar() {
        tabBar = (ViewGroup) findViewById(getTabBarId());

        if (tabBar != null) {
            TabButtonInfo [] buttons = getTabButtons();
            if (buttons == null || buttons.length == 0) {
                tabBar.setVisibility(View.GONE);
            } else {
                float scale = getResources().getDisplayMetrics().density;
                int width = getResources().getDisplayMetrics().widthPixels;
                // Buttons split the screen width evenly; for example, 480 px and 5 buttons give 96
                // px each, and integer division drops any remainder.
                int buttonWidth = width / buttons.length;
                // The height is the bar's layout height less 4 dp and assumes that height is a
                // fixed pixel value; for example, a 50 px bar at density 1.5 gives 44 px, and the
                // 3 px top margin below leaves 3 px spare.
                int buttonHeight = (int) (tabBar.getLayoutParams().height - 4.0f * scale);

                LayoutInflater inflater =
                    (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                for (int i = 0; i < buttons.length; i++) {
                    TabButtonInfo tabButtonInfo = buttons[i];
                    View tabButton = inflater.inflate(getTabButtonLayout(), null);
                    // The page path is kept as the view tag; tabButtonPressed loads it and
                    // switchTab matches it against URLs.
                    tabButton.setTag(tabButtonInfo.pageUrl);
                    ((ImageView) tabButton.findViewById(getTabButtonImageId())).setImageResource(
                        tabButtonInfo.imageId);
                    ((TextView) tabButton.findViewById(getTabButtonLabelId())).setText(
                        tabButtonInfo.label);
                    tabButton.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View view) {
                                tabButtonPressed(view);
                            }
                        });

                    LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(buttonWidth,buttonHeight);
                    int topMargin = (int) (2.0f * scale);
                    layoutParams.setMargins(0, topMargin, 0, 0);
                    tabBar.addView(tabButton, layoutParams);
                }
            }
        }
    }

    /**
     * Goes through loadPage, so the device token rule also applies to tab pages.
     */
    protected void tabButtonPressed(View view) {
        loadPage(view.getTag().toString());
    }

    /**
     * Selects each button whose page path appears anywhere in the URL and deselects the rest; if
     * one path contains another, more than one button can be selected.
     */
    protected void switchTab(String url) {
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            View button = tabBar.getChildAt(i);
            boolean isActive = url.contains(button.getTag().toString());
            ImageView tabButtonBg = (ImageView) button.findViewById(getTabButtonBgId());
            if (tabButtonBg != null) {
              tabButtonBg.setSelected(isActive);
            }
            ImageView tabButtonIcon = (ImageView) button.findViewById(getTabButtonImageId());
            if (tabButtonIcon != null) {
              tabButtonIcon.setSelected(isActive);
            }
        }
    }

    /**
     * Hides the bar on registration, naming, class choice and points pages, or when the URL has
     * hideTabBar=true; because the check uses contains, "points.php" also matches "apoints.php". A
     * bar with no buttons is left as it is.
     */
    protected void refreshTabBar(String url) {
        if (url.contains("register.php") || url.contains("choose_name.php") ||
            url.contains("choose_class.php") || url.contains("points.php") ||
            url.contains("hideTabBar=true"))
        {
            tabBar.setVisibility(View.GONE);
        } else if (tabBar.getChildCount() > 0) {
            tabBar.setVisibility(View.VISIBLE);
            switchTab(url);
        }
    }


    protected AmazonStoreManager amazonStoreManager;

    /**
     * On the Google path, setup is asynchronous; the inventory is queried only after setup
     * succeeds, and that query sends each owned purchase to the server.
     */
    protected void initIap() {
        if (enableIap) {
            if (isAmazonBuild()) {
                amazonStoreManager = new AmazonStoreManager();
                amazonStoreManager.setContext(this);
            } else {
                IabHelper.instance().startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        if (result.isSuccess()) {
                            IabHelper.instance().queryInventoryAsync(mGotInventoryListener);
                        }
                    }
                });
            }
        }
    }

    /**
     * Saves the current page for a later reload. Returns false when a purchase flow is being
     * started on the UI thread, and true when IAP is unsupported or productId is empty.
     */
    public boolean iapCallback(final String productId) {
        favorUrl = webView.getUrl();
        boolean result = true;
        if (isIAPSupported() && productId.length() > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buyItem(productId, 1);
                }
            });
            result = false;
        }
        return result;
    }

    /**
     * Reports a purchase to the server by loading android_market.php with the order id, signed
     * data and signature, each URL-encoded.
     */
    public void processTransaction(String transId, String signData, String signature) {
        loadPage("/android_market.php?&id=" + URLEncoder.encode(transId) +
            "&data=" + URLEncoder.encode(signData) +
            "&signature=" + URLEncoder.encode(signature));
    }

    /**
     * Shows the failure dialog only when the purchase ended without the user canceling.
     */
    public void transactionCanceled(boolean canceled) {
        if (!canceled) {
            showDialog(4);
        }
    }

    public void resetIAPSupported() {
    }

    /**
     * On the Amazon path this needs amazonStoreManager, which initIap creates in onStart.
     */
    public boolean isIAPSupported() {
        if (enableIap) {
            if (isAmazonBuild()) {
                return amazonStoreManager.isIAPSupported();
            }
            return true;
        }

        return false;
    }

    /**
     * The Amazon path returns the store manager's answer; the Google path starts the purchase flow
     * with RC_REQUEST and returns true, and its outcome arrives in mPurchaseFinishedListener.
     */
    public boolean buyItem(String productId, int quantity) {
        if (isAmazonBuild()) {
            return amazonStoreManager.buyItem(productId, quantity);
        } else {
            IabHelper.instance().launchPurchaseFlow(this, productId, RC_REQUEST, mPurchaseFinishedListener);
        }
        return true;
    }

    /**
     * The texts are stored before the UI-thread task runs so that onPrepareDialog can read them;
     * dialog 3 is shown only for a non-empty title, and then the page saved by iapCallback is
     * reloaded.
     */
    public void iapResultCallback(String success, final String transId, final String title, final String msg, final String notificationIds) {
        favorDialogTitle = title;
        favorDialogMessage = msg;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (favorDialogTitle.length() > 0) {
                    showDialog(3);
                }
                if (favorUrl != null) {
                    webView.loadUrl(favorUrl);
                }
            }
        });
    }

    static final int RC_REQUEST = 10001; // request code for the purchase flow

    /**
     * Runs after setup succeeds; each owned purchase is reported and consumed, so purchases still
     * owned from before are reported again.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            for (Purchase p : inventory.getAllPurchases()) {
                Storm8MainActivity.this.sendProcessTransactionRequest(p);
            }
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Only successful purchases are reported; failures and cancellations get no dialog
            // here.
            if (!result.isFailure()) {
                Storm8MainActivity.this.sendProcessTransactionRequest(purchase);
            }
        }
    };

    /**
     * Starts the server report through loadPage, then asks IabHelper to consume the purchase with
     * no completion listener, which lets the item be bought again.
     */
    public void sendProcessTransactionRequest(Purchase purchase) {
        String signedData = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        String transId = purchase.getOrderId();
        processTransaction(transId, signedData, signature);
        IabHelper.instance().consumeAsync(purchase, null);
    }

    /**
     * With startIntentSender set, gets the PendingIntent's IntentSender by reflection and calls
     * startIntentSender with the intent and zero flags; otherwise sends the PendingIntent directly
     * with this activity as context. Errors are only logged.
     */
    protected void startBuyActivity(PendingIntent pendingIntent, Intent intent) {
        if (startIntentSender != null) {
            try {
                Method getIntentSender = pendingIntent.getClass().getMethod("getIntentSender");
                startIntentSenderArgs[0] = getIntentSender.invoke(pendingIntent);
                startIntentSenderArgs[1] = intent;
                startIntentSenderArgs[2] = 0;
                startIntentSenderArgs[3] = 0;
                startIntentSenderArgs[4] = 0;
                startIntentSender.invoke(this, startIntentSenderArgs);
            } catch (Exception e) {
                Log.e(LOG_TAG, "error starting activity", e);
            }
        } else {
            // start this the old way
            try {
                pendingIntent.send(this, 0, intent);
            } catch (Exception e) {
                Log.e(LOG_TAG, "error starting activity", e);
            }
        }
    }

    protected boolean isAmazonBuild() {
        // Only the exact lowercase value "amazon" selects the Amazon path.
        return marketSource.equals("amazon");
    }

    // Sends an Amazon purchase to the server.
    public void processAmazonMarketTransaction(String amazonUserId, String purchaseToken,
        String sku) {
        // Each value is URL-encoded before formatting, so a token containing & or = stays within
        // one parameter.
        loadPage(String.format("/amazon_market.php?amazonid=%s&token=%s&sku=%s",
            URLEncoder.encode(amazonUserId), URLEncoder.encode(purchaseToken),
            URLEncoder.encode(sku)));
    }

    protected SharedPreferences sharedPreferences;
    /**
     * Set in onCreate when C2DM is enabled and stays true until loadPage attaches the token.
     */
    protected boolean needToSendDeviceToken;

    /**
     * Opens private preferences named after the package on first use and caches them.
     */
    public SharedPreferences getPreferences() {
        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences(getApplicationInfo().packageName, MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // IabHelper gets the first chance at every result; only results it reports as unhandled go
        // to the default handling.
        if (!IabHelper.instance().handleActivityResult(requestCode, resultCode, data)) {
            // Couldn't handle the result ... pass it to super
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
