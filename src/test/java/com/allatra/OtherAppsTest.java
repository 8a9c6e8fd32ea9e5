/*
 * Checks the bridge calls that hand the user to other apps. It starts another installed app by
 * package, opens a URL in the browser, and mails the app database or device log through a chooser.
 * It also downloads an APK for the package installer, opens non-HTTP update URIs directly, and
 * shows the retry and failure dialogs when a download fails. Each test starts the app fresh, calls
 * the bridge, and inspects the next Intent the activity started. Test servers listen on loopback
 * only.
 */
package com.allatra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.DialogInterface;
import android.net.Uri;

import com.allatra.platformapi.JavaBridge;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J19: the apps the page hands over to: other apps, the browser, e-mail and the package installer. */
@RunWith(RobolectricTestRunner.class)
public class OtherAppsTest {

    @Test
    public void pageStartsOtherAppsBrowserAndMailsTheDatabase() throws Exception {
        WIGActivity activity = AppRun.start();
        JavaBridge.JavaScriptInterface bridge = AppRun.bridge(activity);
        // A minimal installed package, plus a component with a MAIN/LAUNCHER filter, so the
        // package manager reports a launch activity for it.
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        shadowOf(activity.getPackageManager()).installPackage(notes);
        ComponentName main = new ComponentName(notes.packageName, "com.example.notes.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);

        assertTrue(bridge.canRunApplication("com.example.notes"));
        assertFalse(bridge.canRunApplication("com.example.missing"));
        // An unknown package must start nothing. The idle lets any posted launch run before
        // checking.
        bridge.runApplication("com.example.missing");
        AppRun.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        bridge.runApplication("com.example.notes");
        AppRun.idle();
        // The launch is checked only after idling the looper, so it may be posted rather than
        // started at once.
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());

        // No idle here: the browser Intent must be started during the call itself.
        bridge.startBrowser("{\"url\":\"http://127.0.0.1/help?page=2\"}");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/help?page=2", browser.getDataString());

        bridge.sendDatabaseEmail("dev@example.com");
        AppRun.idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real mail Intent is the chooser's EXTRA_INTENT, and the attachment is read through
        // EXTRA_STREAM.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"dev@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // Compares byte for byte with the app's database file, so a copy or export with any
        // changed content fails.
        assertArrayEquals("the app's own database is attached",
                Files.readAllBytes(activity.getDatabasePath("allatraCache.db").toPath()),
                Files.readAllBytes(new File(attachment.getPath()).toPath()));
    }

    @Test
    public void pageReadsAndMailsTheDeviceLog() throws Exception {
        WIGActivity activity = AppRun.start();
        JavaBridge.JavaScriptInterface bridge = AppRun.bridge(activity);
        // Writes a unique marker to the device log so it can be found in what the bridge reads
        // back.
        android.util.Log.i("LogJob", "marker 4711 for the log jobs");
        assertTrue(bridge.getLogFile("{\"callback\":3}").contains("marker 4711 for the log jobs"));
        String answer = AppRun.lastUrl(activity);
        // The same log text must also reach the page as callback 3's answer, which is a JSON
        // array.
        assertTrue(answer, answer.startsWith("javascript:NativeBridge.resultForCallback(3,[") && answer.contains("marker 4711"));

        bridge.sendLogEmail("dev@example.com");
        AppRun.idle();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"dev@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new String(Files.readAllBytes(new File(attachment.getPath()).toPath()), "UTF-8").contains("marker 4711"));
    }

    @Test
    public void updateDownloadsTheApkForTheInstallerOrOpensOtherUris() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final byte[] apk = "PK\3\4 version 936 of the app".getBytes("UTF-8");
        // Only this path has a handler. Any other path, such as the missing one below, gets the
        // server's default 404.
        server.createContext("/app-936.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        try {
            WIGActivity activity = AppRun.start();
            JavaBridge.JavaScriptInterface bridge = AppRun.bridge(activity);
            String host = "http://127.0.0.1:" + server.getAddress().getPort();

            // fileSize matches the served bytes. The download runs off the main thread, so the
            // test polls for the installer Intent.
            bridge.installApplicationUpdate("{\"url\":\"" + host + "/app-936.apk\",\"fileSize\":" + apk.length + "}");
            Intent install = awaitStarted(activity);
            assertEquals("application/vnd.android.package-archive", install.getType());
            File file = new File(install.getData().getPath());
            // The download is saved under a fixed file name, and its bytes must equal what the
            // server sent.
            assertEquals("new_version.apk", file.getName());
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));

            // A URI that is not HTTP is opened directly with no download.
            bridge.installApplicationUpdate("{\"url\":\"market://details?id=com.allatra.qoocotalk1115\"}");
            AppRun.idle();
            assertEquals("market://details?id=com.allatra.qoocotalk1115", shadowOf(activity).getNextStartedActivity().getDataString());

            bridge.installApplicationUpdate("{\"url\":\"" + host + "/missing.apk\",\"fileSize\":10}");
            AlertDialog retry = null;
            // A ProgressDialog is also an AlertDialog, so polling continues past the download
            // progress dialog until the retry question appears, for at most 200 × 25 ms.
            for (int i = 0; i < 200 && (retry == null || retry instanceof android.app.ProgressDialog); i++) {
                AppRun.idle();
                Thread.sleep(25);
                retry = ShadowAlertDialog.getLatestAlertDialog();
            }
            assertEquals("Network error occured. Do you want to retry?", shadowOf(retry).getMessage().toString());
            // Declining the retry must end in the failure message, with no installer started.
            retry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            AppRun.idle();
            assertEquals("The update could not be loaded.",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Polls up to 200 times, 25 ms apart, idling the main looper each time. Returns null if
     * nothing was started by then.
     */
    private static Intent awaitStarted(WIGActivity activity) throws InterruptedException {
        Intent started = null;
        for (int i = 0; i < 200 && started == null; i++) {
            AppRun.idle();
            Thread.sleep(25);
            started = shadowOf(activity).getNextStartedActivity();
        }
        return started;
    }
}
