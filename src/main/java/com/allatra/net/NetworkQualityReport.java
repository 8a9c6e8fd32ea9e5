/*
 * Shows a dialog summarising connection quality from the shared NetworkQualityMonitor: an icon for
 * the lifetime grade, plus text with lifetime and recent error, operation, delay and bandwidth
 * figures. addTestValues drives the monitor through a fixed sequence of operations with set byte
 * counts.
 */
package com.allatra.net;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.allatra.R;

public class NetworkQualityReport {

    static public void displayReport(Context ctx) {
        AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
        NetworkQualityMonitor networkMonitor = NetworkQualityMonitor.getInstance(ctx);
        // The icon reflects the lifetime grade from getQuality, not the recent window.
        int quality = networkMonitor.getQuality();

        switch (quality) {
            case NetworkQualityMonitor.EXCELLENT_QUALITY: {
                adb.setIcon(R.drawable.green_circle);
                break;
            }
            case NetworkQualityMonitor.GOOD_QUALITY: {
                adb.setIcon(R.drawable.yellow_circle);
                break;
            }
            case NetworkQualityMonitor.BAD_QUALITY: {
                adb.setIcon(R.drawable.red_circle);
                break;
            }
            // An unknown grade shares the yellow icon with GOOD_QUALITY.
            default: { // UNKNOWN_QUALITY
                adb.setIcon(R.drawable.yellow_circle);
                break;
            }
        }

        adb.setTitle("Connection quality");
        String total = "TOTAL" + "\n"
                + "Errors: " + networkMonitor.getNumberOfErrors() + "\n"
                + "Operations: " + networkMonitor.getNumberOfOperations() + "\n"
                + "Delay: " + networkMonitor.getAverageDelay() + " msec" + "\n"
                + "Bandwidth: " + networkMonitor.getAverageSpeed() + " kBit/sec";
        // The heading text is fixed; the figures under it use whatever window getPeriod holds,
        // which is two minutes by default.
        String last = "LAST 2 MINUTES" + "\n"
                + "Errors: " + networkMonitor.getLastNumberOfErrors() + "\n"
                + "Operations: " + networkMonitor.getLastNumberOfOperations() + "\n"
                + "Delay: " + networkMonitor.getLastAverageDelay() + " msec" + "\n"
                + "Bandwidth: " + networkMonitor.getLastAverageSpeed() + " kBit/sec";
        adb.setMessage(total + "\n\n" + last);
        // A null listener means OK only closes the dialog.
        adb.setPositiveButton("OK", null);

        Dialog testConnectionDialog = adb.create();
        testConnectionDialog.show();
    }

    static private void addTestValues(Context ctx) {
        NetworkQualityMonitor networkMonitor = NetworkQualityMonitor.getInstance(ctx);
        // Ids 1, 2, 4 and 6 end with 0, 700, 100 and 700 bytes, all under 2000, so each becomes a
        // delay sample; id 3 ends as an error, and id 5 is never ended and stays open. No
        // operation exceeds 10000 bytes, so no speed sample is added.
        long id1 = networkMonitor.reportNetworkOperationStart("Fake url1");
        networkMonitor.reportNetworkOperationEnd(id1);
        long id2 = networkMonitor.reportNetworkOperationStart("Fake url2");
        int counter = 0;
        while (++counter < 9999999) ;
        networkMonitor.reportBytesTransmitted(id2, 700);
        networkMonitor.reportNetworkOperationEnd(id2);

        long id3 = networkMonitor.reportNetworkOperationStart("Fake url3");

        long id4 = networkMonitor.reportNetworkOperationStart("Fake url4");
        networkMonitor.reportBytesTransmitted(id4, 100);
        networkMonitor.reportNetworkOperationEnd(id4);

        networkMonitor.reportNetworkOperationStart("Fake url5");

        long id6 = networkMonitor.reportNetworkOperationStart("Fake url6");
        networkMonitor.reportBytesTransmitted(id6, 700);
        networkMonitor.reportNetworkOperationEnd(id6);

        networkMonitor.reportNetworkError(id3);
    }
}
