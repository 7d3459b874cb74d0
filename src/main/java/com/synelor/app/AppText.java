/*
 * Translates fixed English interface strings into Arabic on demand, using the English text itself
 * as the lookup key. The chosen language is kept in the "beez_ui" shared preferences under
 * "language". setLanguage writes it, and t reads it again on every call, so a change applies to
 * the next lookup without any cached state. Any language value other than "ar" gives back the
 * English text unchanged.
 */
package com.synelor.app;

import android.content.Context;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class AppText {
   public static final AppText INSTANCE = new AppText();
   /**
    * Keys must match the English passed to t exactly, including case and punctuation; a mismatched
    * or absent key silently falls back to English.
    */
   private static final Map<String, String> arabic = MapsKt.mapOf(
      new Pair("BEEZ is recording", "BEEZ \u064a\u0633\u062c\u0651\u0644"),
      new Pair("Field session audio is being recorded. Tap to open.", "\u064a\u064f\u0633\u062c\u064e\u0651\u0644 \u0635\u0648\u062a \u062c\u0644\u0633\u0629 \u0627\u0644\u0639\u0645\u0644. \u0627\u0636\u063a\u0637 \u0644\u0644\u0641\u062a\u062d."),
      new Pair("Recording", "\u0627\u0644\u062a\u0633\u062c\u064a\u0644"),
      new Pair("Shown whenever BEEZ is recording a field session", "\u064a\u0638\u0647\u0631 \u0643\u0644\u0645\u0627 \u0633\u062c\u0651\u0644 BEEZ \u062c\u0644\u0633\u0629 \u0639\u0645\u0644"),
      new Pair("Background work", "\u0627\u0644\u0639\u0645\u0644 \u0641\u064a \u0627\u0644\u062e\u0644\u0641\u064a\u0629"),
      new Pair("Downloads and transcript improvements in progress", "\u0627\u0644\u062a\u0646\u0632\u064a\u0644\u0627\u062a \u0648\u062a\u062d\u0633\u064a\u0646 \u0627\u0644\u0646\u0635\u0648\u0635 \u0627\u0644\u062c\u0627\u0631\u064a\u0629"),
      new Pair("BEEZ is working", "BEEZ \u064a\u0639\u0645\u0644"),
      new Pair("Reminders", "\u0627\u0644\u062a\u0630\u0643\u064a\u0631\u0627\u062a"),
      new Pair("Reminders you scheduled in BEEZ", "\u0627\u0644\u062a\u0630\u0643\u064a\u0631\u0627\u062a \u0627\u0644\u062a\u064a \u062c\u062f\u0648\u0644\u062a\u0647\u0627 \u0641\u064a BEEZ"),
      new Pair("Reminder", "\u062a\u0630\u0643\u064a\u0631"),
      new Pair("BEEZ reminder", "\u062a\u0630\u0643\u064a\u0631 \u0645\u0646 BEEZ")
   );
   private static final String PREFS = "beez_ui";

   private AppText() {
   }

   public final void setLanguage(Context context, String lang) {
      // apply commits to disk asynchronously, but the in-memory preferences update at once, so a t
      // call made right after already sees the new value.
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("language", lang).apply();
   }

   // Returns the Arabic text for an English key when Arabic is selected and known, else the key itself.
   public final String t(Context context, String en) {
      // With no stored value, the default "en" makes every call return its argument, e.g.
      // "Reminder" comes back as "Reminder".
      String language = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("language", "en");
      String result;
      if ("ar".equals(language)) {
         String translated = arabic.get(en);
         result = translated != null ? translated : en;
      } else {
         result = en;
      }

      return result;
   }
}
