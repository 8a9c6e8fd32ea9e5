/*
 * Checks the dialogs the page opens through javaBridge: a ProgressDialog spinner, an AlertDialog
 * message box and a confirmation box with up to three buttons. Each call is posted, so the main
 * looper is idled before the newest dialog is taken from the shadow. Pressing a button makes the
 * bridge load a javascript: URL naming that button's callback.
 */
package com.allatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.allatra.platformapi.JavaBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J17: the page's spinner, message box and confirmation box. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Test
    public void pageShowsSpinnerMessageAndConfirmationAndHearsTheButtons() {
        WIGActivity activity = AppRun.start();
        JavaBridge.JavaScriptInterface bridge = AppRun.bridge(activity);

        // Cancellable with a cancelText, the spinner gets a positive button labelled Stop that
        // calls back 5.
        bridge.displaySpinner("{\"title\":\"Saving\",\"message\":\"Please wait\",\"isCancellable\":true,"
                + "\"cancelText\":\"Stop\",\"cancelCallback\":5}");
        AppRun.idle();
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        assertEquals("Saving", Shadows.shadowOf(spinner).getTitle().toString());
        assertEquals("Please wait", Shadows.shadowOf(spinner).getMessage().toString());
        spinner.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:NativeBridge.resultForCallback(5)", AppRun.lastUrl(activity));
        // The cancel button both reports to the page and closes the spinner.
        assertFalse(spinner.isShowing());

        bridge.displaySpinner("{\"title\":\"Loading\",\"message\":\"Lesson 2\"}");
        AppRun.idle();
        ProgressDialog second = (ProgressDialog) ShadowDialog.getLatestDialog();
        bridge.displayMessageBox("{\"title\":\"Done\",\"message\":\"Lesson saved\",\"resultCallback\":6}");
        AppRun.idle();
        // A message box opened while a spinner shows dismisses the spinner.
        assertFalse("a message box closes the spinner", second.isShowing());
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Lesson saved", Shadows.shadowOf(box).getMessage().toString());
        // The message box answers through its neutral button.
        box.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals("javascript:NativeBridge.resultForCallback(6)", AppRun.lastUrl(activity));

        bridge.displayConfirmationBox("{\"title\":\"Quit?\",\"message\":\"Leave the lesson\",\"button1_name\":\"No\","
                + "\"button1_callback\":11,\"button2_name\":\"Later\",\"button2_callback\":12,"
                + "\"button3_name\":\"Yes\",\"button3_callback\":13}");
        AppRun.idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // button1 maps to the negative button, button2 to the neutral and button3 to the positive
        // one, so "Later" sits on the neutral button.
        assertEquals("Later", confirm.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:NativeBridge.resultForCallback(13)", AppRun.lastUrl(activity));
    }

    @Test
    public void confirmationShowsOnlyTheNamedButtonsAndPageCanHideTheSpinner() {
        WIGActivity activity = AppRun.start();
        JavaBridge.JavaScriptInterface bridge = AppRun.bridge(activity);

        bridge.displayConfirmationBox("{\"title\":\"Delete\",\"message\":\"Delete the word?\",\"button1_name\":\"Cancel\","
                + "\"button1_callback\":21,\"button2_name\":\"\",\"button3_name\":\"Delete\",\"button3_callback\":23}");
        AppRun.idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility() != android.view.View.VISIBLE);
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("javascript:NativeBridge.resultForCallback(21)", AppRun.lastUrl(activity));

        bridge.displaySpinner("{\"title\":\"Sync\",\"message\":\"Words\"}");
        AppRun.idle();
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        // Without isCancellable, the spinner shows no cancel button.
        assertNull("not cancellable: no cancel button", visible(spinner.getButton(DialogInterface.BUTTON_POSITIVE)));
        bridge.hideSpinner();
        AppRun.idle();
        assertFalse(spinner.isShowing());
    }

    private static android.widget.Button visible(android.widget.Button button) {
        // Treats a missing button and a hidden one alike, so a single assertNull covers both.
        return button != null && button.getVisibility() == android.view.View.VISIBLE ? button : null;
    }
}
