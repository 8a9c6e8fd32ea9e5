/*
 * Loads translation tables from bundled JSON assets and looks up strings by key, preferring the
 * user's language and falling back to English. English is cached once it loads, and one other
 * language is cached at a time and reloaded whenever the user language changes.
 */
package com.allatra.helper;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class Localization {

	//cache
	private static JSONObject englishJSON = null;

	//cache
	private static String loadedLang = "";
	private static JSONObject langJSON = null;

	public static JSONObject loadLocalizedTexts(Context context, String language) {
		String lang = "en_US";
		// Only these nine locales have their own asset; any other value, including en_US, loads
		// the English file.
		if (language.equals("zh_CN") || language.equals("zh_TW") || language.equals("id_ID") || language.equals("ms_MY")
				|| language.equals("th_TH") || language.equals("vi_VN") || language.equals("ja_JP")
				|| language.equals("ko_KR") || language.equals("ar_SA")) {
			lang = language;
		}

		String fileName = String.format("cloudapp/staticResources/allatraTalk/strings/resources-%s.json", lang);
		Log.d("Allatra", "Load localization texts from file " + fileName);
		try {
			InputStream is = context.getResources().getAssets().open(fileName);

			BufferedReader r = new BufferedReader(new InputStreamReader(is));
			StringBuilder jsonSB = new StringBuilder();
			// Lines are joined without newline characters; the JSON parser does not need them.
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				jsonSB.append(line);
			}
			r.close();

			// skip anything before the first opening brace
			String jsonStr = jsonSB.toString();
			// Drops any prefix before the first brace, so "x = {...}" parses as "{...}"; with no
			// brace the text is parsed as is, fails, and gives null.
			int index = jsonStr.indexOf("{");
			if (index != 0 && index != -1) {
				jsonStr = jsonStr.substring(index, jsonStr.length());
			}

			return new JSONObject(jsonStr);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getLocalizedText(Context context,String text)
	{
		String message = "";

		// A failed English load leaves the cache null, so it is tried again on the next call.
		if (englishJSON == null) {
			 englishJSON = loadLocalizedTexts(context, "en_US");
		}

		String lang = Utils.getUserLanguage(context);

		boolean isEnglish = true;
		if (!lang.equals("en_US")) {
			if (!loadedLang.equals(lang) || langJSON == null) {
				langJSON = loadLocalizedTexts(context, lang);
				loadedLang = lang;
			}

			// A missing language file or missing key falls through to English; if English also
			// lacks the key, the result is an empty string.
			if (langJSON != null) {
				try {
					message = langJSON.get(text).toString();
					isEnglish = false;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		if (isEnglish && englishJSON != null) {
			try {
				message = englishJSON.get(text).toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return message;
	}

}
