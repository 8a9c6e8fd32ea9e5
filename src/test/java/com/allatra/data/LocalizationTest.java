/*
 * Drives the localization bridge calls through an activity started by Robolectric, using the JVM
 * default locale as the system language and checking what the page receives. The first test asks
 * for each language value in turn and reads each answer by its callback number. The second stores
 * a language list and a chosen language through the preferences bridge, then checks how
 * getUserLanguage decides between them. Both tests change the default locale, which the whole JVM
 * shares, so the captured field and the @After hook put it back for later tests.
 */
package com.allatra.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import com.allatra.AppRun;
import com.allatra.R;
import com.allatra.WIGActivity;
import com.allatra.helper.Localization;
import com.allatra.platformapi.JavaBridge;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J10: system and user language, and the native texts from assets resources-<lang>.json. */
@RunWith(RobolectricTestRunner.class)
public class LocalizationTest {

    /**
     * JUnit builds a new instance before each test, so this holds the locale in effect before that
     * test's body changes it.
     */
    private final Locale before = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(before);
    }

    @Test
    public void localizationJobAnswersLanguages() throws Exception {
        // Set before AppRun.start() so the activity is created under ja_JP.
        Locale.setDefault(Locale.JAPAN);
        WIGActivity activity = AppRun.start();
        JavaBridge.JavaScriptInterface bridge = AppRun.bridge(activity);
        // no Japanese texts are shipped: the splash label comes from resources-en_US.json
        assertEquals("Loading", ((TextView) activity.findViewById(R.id.progress_label)).getText().toString());
        bridge.getSystemLanguage("{\"resultCallback\":1}");
        // The system language is language and country joined by an underscore, so Locale.JAPAN
        // gives ja_JP.
        assertEquals("[\"ja_JP\"]", Answers.of(activity, 1).toString());
        assertEquals("ja_JP", bridge.getUserLanguage());
        bridge.isLanguageNotificationSupported("{\"resultCallback\":2}");
        assertEquals("[false]", Answers.of(activity, 2).toString());
        bridge.setOnLanguageChangeCallback("{\"languageChangeCallback\":3}");
        // Registering the change callback posts no answer of its own, so the last loaded URL is
        // still the answer for callback 2.
        assertEquals("javascript:NativeBridge.resultForCallback(2,[false])", AppRun.lastUrl(activity));
    }

    @Test
    public void userLanguageFollowsListSystemAndChoice() {
        WIGActivity activity = AppRun.start();
        JavaBridge.JavaScriptInterface bridge = AppRun.bridge(activity);
        // The stored list is itself a JSON string nested inside the request's value, which is why
        // its quotes are escaped twice.
        bridge.putString("{\"key\":\"user_language_list\",\"value\":\"[{\\\"locale\\\":\\\"en_US\\\"},{\\\"locale\\\":\\\"in_ID\\\"}]\"}");
        Locale.setDefault(Locale.KOREA);
        // KOREA is not in the stored list, so the first entry, en_US, is answered.
        assertEquals("en_US", bridge.getUserLanguage());
        Locale.setDefault(new Locale("in", "ID"));
        // The system locale matches the list's in_ID entry, and the answer comes back as id_ID,
        // not as in_ID written in the list.
        assertEquals("id_ID", bridge.getUserLanguage());
        bridge.putString("{\"key\":\"user_language_list\",\"value\":\"not a list\"}");
        Locale.setDefault(Locale.KOREA);
        // Once the stored list no longer parses, the system locale is answered as it stands.
        assertEquals("ko_KR", bridge.getUserLanguage());

        bridge.putString("{\"key\":\"user_language\",\"value\":\"zh_TW\"}");
        bridge.putBoolean("{\"key\":\"use_app_language_settings\",\"value\":true}");
        // A stored user_language wins only while use_app_language_settings is true.
        assertEquals("zh_TW", bridge.getUserLanguage());
        assertEquals("Cache cleared", Localization.getLocalizedText(activity, "CacheCleared"));
        // Under zh_TW, CacheCleared still resolves to the English text, and an unknown key gives
        // an empty string, not null.
        assertEquals("", Localization.getLocalizedText(activity, "NoSuchText"));

        Locale.setDefault(new Locale("th", "TH"));
        assertEquals("th_TH", bridge.getUserLanguage());
        // Changing the system locale after a choice brings the answer back to the system language
        // and turns use_app_language_settings off in storage.
        assertFalse(bridge.getBoolean("{\"key\":\"use_app_language_settings\"}"));
    }
}
