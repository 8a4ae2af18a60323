/*
 * Intercepts each navigation in the game WebView and reloads it as a signed request. getHashedUrl
 * appends a ts timestamp, corrected by a stored server clock offset. computeHash splits the URL
 * into action, query and re-encoded form data, and calculateNewApiHash mixes these with the
 * session cookie and client version into a string that is HMAC-SHA256 signed twice.
 * shouldOverrideUrlLoading also records serverTime values, handles market, stopLoad and restartApp
 * links, starts a delayed loading dialog and picks a page background. Pending POST data lives in
 * mainActivity.currentFormData: loadPageWithHash posts it, and onPageFinished or onReceivedError
 * clear it.
 */
package com.belratix.base;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.util.EncodingUtils;

public class Storm8WebViewClient extends WebViewClient {

    /**
     * Supplies the cookie host, client version, preferences, pending form data and the UI thread
     * used throughout.
     */
    private Storm8MainActivity mainActivity;

    
    public Storm8WebViewClient(Storm8MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
    
    /**
     * One dialog, created lazily and reused across navigations; onPageFinished only hides it.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds at most one pending delayed show; each navigation cancels and replaces it.
     */
    private Timer progressTimer;

    
    public String getSessionToken() {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookieString = cookieManager.getCookie(mainActivity.getHostPrefix());
        String stCookiePrefix = "st=";
        // Only a cookie string that begins with st= yields a token; everything after the prefix is
        // URL-decoded.
        if (cookieString != null && cookieString.startsWith(stCookiePrefix)){
            return URLDecoder.decode(cookieString.substring(stCookiePrefix.length()));
        } else {
            return "";
        }
    }
    
    /**
     * Keys HMAC-SHA256 with the key's default-charset bytes and returns the Base64 digest; a
     * missing algorithm gives an empty string, while key errors propagate to the caller.
     */
    public static String calculateHmac(String content, String key) throws InvalidKeyException {
        String result = "";
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                SecretKeySpec secret = new SecretKeySpec(key.getBytes(), "HmacSHA256");
                mac.init(secret);
                byte[] digest = mac.doFinal(content.getBytes());
                result = new String(Base64.encodeBase64(digest)); 
            } catch (NoSuchAlgorithmException e) {}
        return result;
    }
    
    public String calculateNewApiHash(String sessionToken, String action, String params, String formData) {

        String[] inputs = new String[] {sessionToken, action, params, formData};

        // pick the seed input from the combined lengths, skipping empty inputs
        int index = 0;

        String[] inputs23 = new String[] {action, params, sessionToken, action};
        String[] inputs13 = new String[] {formData, formData, params, sessionToken};

        // The total length is non-negative, so index is 0 to 3; e.g. a total of 10 gives 77030 % 4
        // = 2, selecting params.
        index = (7703 * (sessionToken.length() + action.length() + params.length() + formData.length())) % 4;
        // Steps forward, wrapping, to the first non-empty input so the seed has content.
        while (inputs[index].length() == 0) {
            index = (index+1) % 4;
        }

        StringBuffer str2 = new StringBuffer(50);
        str2.append(inputs[index]);

        String reservedChars = "!*'();:@&=+$,/?%#[]";
        str2.append(reservedChars);

        int i;

        // client version of the java app
        String clientVersion = mainActivity.getClientVersion();
        // Walks the version from its last character, appending the character code times (i+13) and
        // then index plus an input length; for '1' at i=0 the first number is 49*13 = 637.
        for (i = clientVersion.length() - 1; i >=0; --i )
        {
            char v = clientVersion.charAt(i);
            // (i+1) and (i+5) differ by 4, so they share their two low bits; the XOR is a multiple
            // of 4 and always picks inputs23[0], the action.
            str2.append(String.format("%d%d", (v*(i+13)), index + inputs23[((i+1)^(i+5))%4].length())); 
        }
        str2.append("#m_!.$%/<`]%");


        StringBuffer output = new StringBuffer();
        int maxlen = 0;

        // maxlen is the longest input and sets how many 4-character blocks the output gets.
        for (i = 0; i < 4; ++i) {
            int len = inputs[i].length();
            if (len > maxlen) {
                maxlen = len;
            }
        }

        int[] tmp = new int[3];
        // Folds every seed character into one of three accumulators chosen by its code mod 3, so
        // later index choices depend on the whole seed.
        for (i = 0; i < str2.length(); i++)
        {
            char v = str2.charAt(i);
            if ((v % 5) != 0)
                tmp[v%3] += (v>>1);
                else    
                    tmp[v%3] += ((v+index+(i<<1))%(3*str2.length()));

            if (((v/(index+1))%2) == 1)
                tmp[v%3] = ((tmp[v%3]+maxlen)^((i>0)?(i-1):index*index));
        }

        for (i = 0; i < 3; ++i)
            tmp[i] &= 0xFFFF;

        for (i = 0; i < maxlen; ++i)  
        {
            char c2;
            String[] strarr = null;

            // The seed character, cycled by position, picks which input ordering this block draws
            // from: multiples of 3 use inputs13, even codes inputs23, others inputs.
            c2 = str2.charAt(i%str2.length());
            if ((c2% 3) == 0)
                strarr = inputs13;
                else if ((c2% 2) == 0)
                    strarr = inputs23;
                    else 
                        strarr = inputs;

            char[] out = new char[4];
            for (int j = 0; j < 4; ++j) {
                int x = 0;
                int y = 0;
                for (int k = 0; k < 4; ++k) {
                    int z = (j+1) * k * 1741;
                    x += strarr[z%4].length() ^ j ^ (c2+j);
                    String s = null;
                    int l;
                    // Tries up to four positions in inputs23 for a non-empty string; s can still
                    // end up empty.
                    for (l = 0; l < 4 && (s == null || s.length() <= 0); ++l) {
                        s = inputs23[(k+l)*tmp[l%3]%4];
                    }
                    z = (k + j + 1) * maxlen;
                    y += (s.length()+z) ^ x;
                }

                int ll;
                String s = null;
                // Up to ten attempts to find a non-empty entry in the chosen ordering; if all are
                // empty, s stays empty.
                for (ll = 0; ll < 10; ++ll) {
                    int idx = tmp[(i*j+((x^y) << j)) % 3] + ((i+j) * (x+y)^(ll+1)*8237);
                    s = strarr[idx%inputs.length];
                    if (s.length() > 0)
                        break;
                }

                int len = s.length();
                char ch;
                // Past the end of s, a character is taken from s itself; if s is empty, a
                // printable one from 33 to 125 is derived from the accumulators.
                if (i >= len) {
                    if (len > 0) {
                        int idx =  (i*j*tmp[(i*len)%3]<<j);
                        ch = s.charAt(idx%len);
                    } else {
                        ch = (char)(33+((tmp[0]&0xFF)*(tmp[1]&0xFF)*(tmp[2]&0xFF))%(126-33));
                    }
                } else
                    ch = (char)('A'+s.charAt(i)% 26);
                out[j] = ch;
            }

            output.append(String.format("%c%c%c%c", out[0],out[1],out[2],out[3]));
        }

        try {
            // The inner HMAC is keyed with the reserved-character string, and the session token
            // plus that digest keys the outer HMAC; any exception yields an empty hash.
            String key = String.format("%s%s", sessionToken, calculateHmac(output.toString(), reservedChars));
            return calculateHmac(output.toString(), key);
        } catch (Exception e) {
            
            return "";
        }
    
    }
    
    public String computeHash(String url) {
        String params = "";
        String action = "";
        int indexof = url.indexOf('?');

        if (indexof > 0) {
            action = url.substring(url.lastIndexOf('/', indexof) + 1, indexof);
            params = url.substring(indexof + 1);
            // Drops one leading '&' so the hashed query starts with a parameter.
            if ((params.length() > 1) && (params.charAt(0) == '&'))
                params = params.substring(1);
        } else {
            action = url.substring(url.lastIndexOf('/') + 1);
        }

        if (mainActivity.currentFormData != null) {
            // tokenize the form data and re-encode each key/value pair
            String[] forms = mainActivity.currentFormData.split("&");
            StringBuffer formBuffer = new StringBuffer();
            for (String f : forms) {
                // Splitting drops trailing empty parts, so "a=" still gives "a="; pairs with an
                // empty key are skipped, and only the text before a second '=' is kept as the
                // value.
                String[] fArr = f.split("=");
                if (fArr.length < 1 || fArr[0].length() == 0)
                    continue;
                if (formBuffer.length() > 0)
                    formBuffer.append("&");

                formBuffer.append(URLEncoder.encode(fArr[0]));
                formBuffer.append("=");
                if (fArr.length > 1)
                    formBuffer.append(URLEncoder.encode(fArr[1]));
            }

            return calculateNewApiHash(getSessionToken(), action, params, formBuffer.toString());
        }
        else {
            return calculateNewApiHash(getSessionToken(), action, params, "");
        }

    } 

    public String getHashedUrl(String url) {
        // Only .php URLs are signed, and a URL that already has hash= past its first character is
        // left alone, which stops re-signing.
        if (url.indexOf(".php") >= 0 && url.indexOf("hash=") <= 0) {
            SharedPreferences preferences = mainActivity.getPreferences();
            int serverTime = preferences.getInt("serverTime", 0);
            long clientTime = preferences.getLong("clientTime", 0);
            // Applies the stored offset, e.g. serverTime 1000 saved at clientTime 5000 and read at
            // 6000 gives 2000; as a double it is appended in Double.toString form, such as
            // 1.23456789E12 for large values.
            double now = (System.currentTimeMillis() + serverTime - clientTime);
            String q = "";
            // The separator is "?" without a query, "&" after a non-empty one, and empty when '?'
            // ends the URL.
            int i = url.indexOf('?');
            if (i < 0)
                q = "?";
            else if (i < url.length() - 1)
                q = "&";    
            String[] arr = url.split("#");
            // A URL with more than one '#' is returned unsigned.
            if (arr.length < 1 || arr.length > 2)
                return url;
            else {
                url = arr[0] + q + "ts=" + now;
                // The hash covers the URL with ts but without the fragment, which is reattached
                // after hash=.
                String hash = computeHash(url);        
                url = url + "&hash=" + URLEncoder.encode(hash);
                if (arr.length > 1) {
                    url = String.format("%s#%s", url, arr[1]);
                }
            }
        }

        return url;
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // market links are handed to the market app
        if (url.startsWith("market")) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mainActivity.startActivity(myIntent);
            return true;
        } else if (url.contains("stopLoad=true")) {
            return true;
        } else if (url.contains("restartApp=true")) {
            // don't load the page; check the player login instead
            mainActivity.checkPlayerlogin();
            return true;
        }
        // the server reports its current time
            if (url.contains("serverTime")) {
                // With no '?', index -1 makes the whole URL the query; a non-numeric value makes
                // Integer.valueOf throw.
                int i = url.indexOf('?');
                String v = url.substring(i + 1);
                String[] props = v.split("&");

                for (String p : props) {
                    String[] prop = p.split("=");
                    if (prop[0].equals("serverTime")) {
                        SharedPreferences preferences = mainActivity.getPreferences();
                        SharedPreferences.Editor editor = preferences.edit();
                        synchronized (preferences)
                        {
                            editor.putInt("serverTime", Integer.valueOf(prop[1]));
                            // Saving the local time alongside lets getHashedUrl convert later
                            // local times to server time.
                            editor.putLong("clientTime", System.currentTimeMillis());
                            editor.commit();
                        }
                    }
                }
            }
        mainActivity.invokeCallback(url);

        
        loadPageWithHash(view, url);

        if (url.contains("android_market.php")) {
            // The market page replaces any open dialog with an immediate Processing dialog instead
            // of the delayed one.
            if (progressDialog != null)
                progressDialog.dismiss();
            progressDialog = ProgressDialog.show(mainActivity, null, "Processing...", true);
        } else {
            // show the loading dialog if the page is still loading after 2 seconds
            if (progressTimer != null)
                progressTimer.cancel();
            // The timer thread must hop to the UI thread to touch the dialog; the show is skipped
            // if the page reached 100 percent within 2 seconds.
            progressTimer = new Timer();
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mainActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (mainActivity.webView.getProgress() < 100) {
                                if (progressDialog != null) {
                                    progressDialog.show();
                                } else { 
                                    progressDialog = ProgressDialog.show(mainActivity, null, "Loading...", true);
                                }
                            }
                        }
                    });                                 
                }}, 2000);
        }

        // Backgrounds are updated unless the model is Droid with a release string that sorts below
        // "2.2"; the first matching page name wins.
        if (!Build.MODEL.equals("Droid") || Build.VERSION.RELEASE == null || Build.VERSION.RELEASE.compareTo("2.2") >= 0) {
            Runnable update = new Runnable() {
                public void run() {
                    // update background for the page being loaded
                    if (url.contains("missions.php")) {
                        view.setBackgroundResource(mainActivity.getMissionsBg());
                    } else if (url.contains("fight.php")) {
                        view.setBackgroundResource(mainActivity.getFightBg());
                    } else if (url.contains("equipment.php")) {
                        view.setBackgroundResource(mainActivity.getEquipmentBg());
                    } else if (url.contains("bank.php")) {
                        view.setBackgroundResource(mainActivity.getBankBg());
                    } else if (url.contains("hospital.php")) {
                        view.setBackgroundResource(mainActivity.getHospitalBg());
                    } else if (url.contains("group.php")) {
                        view.setBackgroundResource(mainActivity.getRecruitBg());
                    } else {
                        view.setBackgroundResource(mainActivity.getDefaultBg());
                    }
                }
            };
            mainActivity.runOnUiThread(update);
        }
        mainActivity.refreshTabBar(url);
        return true;
    }

    public void loadPageWithHash(final WebView view, final String url) {
        Runnable r = new Runnable() {
            public void run() {
                // Signing and stopLoading run on the UI thread before the new load, so the current
                // load is halted first.
                String newUrl = getHashedUrl(url);
                view.stopLoading();
                // With form data pending, the request is a POST carrying it as the body; otherwise
                // it is a GET.
                if (mainActivity.currentFormData != null) {
                    
                    byte[] postData = EncodingUtils.getBytes(mainActivity.currentFormData, "BASE64");
                    view.postUrl(newUrl, postData);
                } else {
                    view.loadUrl(newUrl);
                }
            }};

        mainActivity.runOnUiThread(r);
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
        // Clearing the form data makes the next navigation a GET unless new data is set.
        mainActivity.currentFormData = null;
        if (progressTimer != null)
            progressTimer.cancel();
        if (progressDialog != null)
            progressDialog.hide();
    }

     @Override
     public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
         // Clearing the form data first means the recovery navigation below is a GET.
         mainActivity.currentFormData = null;
            
            view.clearCache(true);
            // An empty URL matches no special case or page, so it loads the empty URL, restarts
            // the loading timer and resets the default background before dialog 2 is shown.
            shouldOverrideUrlLoading(mainActivity.webView, "");
            mainActivity.showDialog(2);
     }

}
