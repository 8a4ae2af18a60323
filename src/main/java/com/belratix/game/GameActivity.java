/*
 * Supplies the game-specific values that Storm8MainActivity reads through overridden getters: five
 * tab buttons with their page paths, the layout and view ids, one background drawable per kind of
 * page, string resources for server settings, and the splash intent. Every getter returns a
 * resource or a constant, so the class holds no state of its own.
 */
package com.belratix.game;

import android.content.Intent;

import com.belratix.base.Storm8MainActivity;

public class GameActivity extends Storm8MainActivity {

    @Override
    public TabButtonInfo[] getTabButtons() {
        // Each entry is an icon drawable, a label and the server path that the tab loads, in array
        // order.
        return new TabButtonInfo[] {
            new TabButtonInfo(R.drawable.tab_home, getString(R.string.tab_home), "/home.php"),
            new TabButtonInfo(R.drawable.tab_missions, getString(R.string.tab_missions), "/missions.php"),
            new TabButtonInfo(R.drawable.tab_fight, getString(R.string.tab_fight), "/fight.php"),
            new TabButtonInfo(R.drawable.tab_equipment, getString(R.string.tab_equipment), "/equipment.php"),
            new TabButtonInfo(R.drawable.tab_recruit, getString(R.string.tab_recruit), "/group.php")
        };
    }

    @Override
    public String getAppName() {
        return getString(R.string.app_name);
    }

    @Override
    public int getTabButtonLayout() {
        return R.layout.tab_button;
    }

    @Override
    public int getTabBarId() {
        return R.id.tab_bar;
    }

    @Override
    public int getWebViewId() {
        return R.id.webview;
    }

    @Override
    public int getMainLayout() {
        return R.layout.main;
    }

    @Override
    public int getContentId() {
        return R.id.content;
    }

    @Override
    public String getHostPrefix() {
        // Read from string resources, as are the client version, push sender id and pf value
        // below.
        return getString(R.string.host_prefix);
    }

    @Override
    public String getClientVersion() {
        return getString(R.string.client_version);
    }

    @Override
    public String getC2DMSenderId() {
        return getString(R.string.c2dm_sender_id);
    }

    @Override
    public String getPfSecret() {
        return getString(R.string.pf_secret);
    }

    /**
     * Backgrounds the base activity applies by page; PageLoadingTest expects /group.php and
     * /profile.php to get the default one.
     */
    @Override
    public int getMissionsBg() {
        return R.drawable.bg_missions;
    }

    @Override
    public int getDefaultBg() {
        return R.drawable.bg_default;
    }

    @Override
    public int getBankBg() {
        return R.drawable.bg_bank;
    }

    @Override
    public int getFightBg() {
        return R.drawable.bg_fight;
    }

    @Override
    public int getEquipmentBg() {
        return R.drawable.bg_equipment;
    }

    @Override
    public int getHospitalBg() {
        return R.drawable.bg_hospital;
    }

    // nothing inflates a menu: onCreateOptionsMenu returns false
    @Override
    public int getMenuId() {
        return 0;
    }

    @Override
    public int getTabButtonBgId() {
        return R.id.tab_button_bg;
    }

    @Override
    public int getTabButtonImageId() {
        return R.id.tab_button_image;
    }

    @Override
    public int getTabButtonLabelId() {
        return R.id.tab_button_label;
    }

    // the splash, which onCreate starts for a result
    @Override
    public Intent getIntent() {
        return new Intent(this, SplashActivity.class);
    }

    @Override
    public boolean isQA() {
        // Hard-coded to false for this build.
        return false;
    }

    @Override
    public int getSoundResource(String param) {
        // getIdentifier returns 0 when no raw resource has that name.
        return getResources().getIdentifier(param, "raw", getPackageName());
    }

    @Override
    public String getAdMobId() {
        // Also read from string resources.
        return getString(R.string.admob_id);
    }
}
