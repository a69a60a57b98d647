/*
 * Checks that LanguageManager gives the English texts only for the exact string "en", so "EN",
 * "en-US", "zh" and null all get the other set. The set is recognised by its characters: English
 * texts are all ASCII, and the others hold at least one character that is not. Keys are matched
 * exactly, and a key it does not know gives the set's fallback, which is "No content recognized"
 * in English.
 */
package com.example.uniplugin_hmsscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class LanguageManagerTest {
    /**
     * Every key has a text of its own in both sets, so none of them may equal the fallback.
     */
    private static final String[] KEYS = {"permission_title_camera", "permission_title_storage_scan",
            "permission_title_storage", "permission_message_storage_scan", "permission_message_storage",
            "permission_message_storage2", "permission_message_camera", "permission_message_camera_denied",
            "permission_rationale_camera", "permission_rationale_storage", "allow", "cancel", "settings"};

    @Test
    public void everyKeyIsEnglishForExactlyEnAndChineseOtherwise() {
        for (String key : KEYS) {
            String english = new LanguageManager("en").getString(key);
            assertNotEquals(key, "No content recognized", english);
            // ASCII code points are those below 128; when their count equals the length, the whole
            // text is ASCII.
            assertEquals(key, english.length(), english.codePoints().filter(c -> c < 128).count());
            for (String other : new String[]{"EN", "en-US", "zh", null}) {
                String chinese = new LanguageManager(other).getString(key);
                assertNotEquals(key, "\u672a\u8bc6\u522b\u5230\u5185\u5bb9", chinese);
                assertNotEquals(key, chinese.length(), chinese.codePoints().filter(c -> c < 128).count());
            }
        }
        assertEquals("Go to Settings", new LanguageManager("en").getString("settings"));
        assertEquals("\u53bb\u8bbe\u7f6e", new LanguageManager("EN").getString("settings"));
    }

    @Test
    public void otherKeysGiveTheFallbackText() {
        // "Allow" is not the key "allow", so it gets the fallback; keys are case-sensitive.
        assertEquals("No content recognized", new LanguageManager("en").getString("Allow"));
        assertEquals("\u672a\u8bc6\u522b\u5230\u5185\u5bb9", new LanguageManager(null).getString("unknown"));
    }
}
