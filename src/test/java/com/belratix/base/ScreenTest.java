/*
 * Checks the back key and the dialogs. Back on a page other than home loads home.php, and a second
 * back finishes the activity. Dialog 0 is a quit prompt that finishes only on its positive button.
 * Purchase callbacks show the server's title and message, then return the web view to the page
 * open before the purchase.
 */
package com.belratix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;

import org.junit.Test;

// The back key and the dialogs
public class ScreenTest extends GameHarness {

    @Test
    public void backGoesHomeThenQuits() {
        launch();
        activity.loadPage("/bank.php");
        // A true return means the activity handled the key itself instead of leaving it to the
        // default behaviour.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(lastUrl(), lastUrl().startsWith("http://localhost/home.php?ts="));
        assertFalse(activity.isFinishing());
        // Now on home, the same key finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void quitDialogFinishesOnYes() {
        launch();
        activity.showDialog(0);
        assertEquals("Belratix", title(latestDialog()));
        // Clicking a button dismisses the dialog, so it is shown again before the positive button
        // is tried.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.showDialog(0);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void purchaseDialogsShowTheServersWordsAndReturnToThePage() {
        launch();
        activity.loadPage("/bank.php");
        String bank = lastUrl();
        // The purchase starts from bank.php, and the market page is then loaded as the server
        // would load it.
        activity.iapCallback("gems60");
        activity.loadPage("/android_market.php?&id=1");
        // The third and fourth arguments become the dialog's title and message.
        activity.iapResultCallback("1", "1", "Thanks", "You got gems", "");
        idle();
        assertEquals("Thanks", title(latestDialog()));
        assertEquals("You got gems", shadowOf(latestDialog()).getMessage().toString());
        // The URL must equal the recorded bank URL exactly, timestamp included.
        assertEquals(bank, lastUrl());

        activity.transactionCanceled(true);
        // A cancel with true adds no dialog: the latest is still the purchase result.
        assertEquals("Thanks", title(latestDialog()));
        activity.transactionCanceled(false);
        assertEquals("Purchase Failure", title(latestDialog()));
    }
}
