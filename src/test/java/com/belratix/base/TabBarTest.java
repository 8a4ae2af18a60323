/*
 * Checks the tab bar built from getTabButtons. Labels appear in order. A click loads the tab's
 * page and marks that tab selected. The bar hides on sign-up pages or when the URL asks with
 * hideTabBar=true. With no buttons, it is gone and empty.
 */
package com.belratix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.belratix.game.GameActivity;
import com.belratix.game.R;

import org.junit.Test;

// The tab bar
public class TabBarTest extends GameHarness {

    /**
     * Launched in place of the game activity so that the button list is empty.
     */
    public static class NoTabsActivity extends GameActivity {
        @Override
        public TabButtonInfo[] getTabButtons() {
            return new TabButtonInfo[0];
        }
    }

    /**
     * A tab counts as open when its background view is in the selected state.
     */
    private boolean selected(int tab) {
        return activity.tabBar.getChildAt(tab).findViewById(R.id.tab_button_bg).isSelected();
    }

    @Test
    public void tabsLoadTheirPagesAndShowWhichIsOpen() {
        launch();
        String labels = "";
        for (int i = 0; i < activity.tabBar.getChildCount(); i++) {
            labels += ((TextView) activity.tabBar.getChildAt(i).findViewById(R.id.tab_button_label)).getText() + " ";
        }
        // Each label is followed by a space, so the expected string ends in one; five tabs are
        // expected in this order.
        assertEquals("Home Missions Fight Equipment Recruit ", labels);

        activity.tabBar.getChildAt(1).performClick();
        // Tab 1, Missions, loads missions.php with a ts parameter.
        assertTrue(lastUrl(), lastUrl().startsWith("http://localhost/missions.php?ts="));
        assertTrue(selected(1));
        assertFalse(selected(0));
        assertEquals(View.VISIBLE, activity.tabBar.getVisibility());
    }

    @Test
    public void tabBarHidesOnSignUpPagesAndWhenThePageAsks() {
        launch();
        // choose_name.php is a sign-up page, and the bar hides there.
        activity.loadPage("/choose_name.php");
        assertEquals(View.GONE, activity.tabBar.getVisibility());
        activity.loadPage("/fight.php");
        assertEquals(View.VISIBLE, activity.tabBar.getVisibility());
        // Loading fight.php directly also selects tab 2, Fight, so the selection follows the page
        // and not only a click.
        assertTrue(selected(2));
        // The hideTabBar parameter hides the bar even on a page that otherwise shows it.
        activity.loadPage("/fight.php?hideTabBar=true");
        assertEquals(View.GONE, activity.tabBar.getVisibility());
    }

    @Test
    public void tabBarIsGoneWithoutButtons() {
        launch(NoTabsActivity.class);
        assertEquals(View.GONE, activity.tabBar.getVisibility());
        assertEquals(0, activity.tabBar.getChildCount());
    }
}
