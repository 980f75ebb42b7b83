/*
 * Decides when rating and comment prompts appear by comparing the stored save count from
 * PrefsUtils with thresholds read from HomeConfigs.entries. Each threshold starts at 5, is
 * replaced by the parsed value of the entry with its key, and falls back to 5 when the parsed
 * value is 0; a parse error keeps the previous value. hasGivenFeedback reads a boolean flag from
 * the "setting" preferences.
 */
package com.lorrelio.manly_pro.utils;

import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.config.HomeConfigs;
import com.lorrelio.manly_pro.entity.HomeConfigEntity;
import com.lorrelio.manly_pro.home.HomeConfigParser;

public class FeedbackPrompter {

    public static boolean hasGivenFeedback() {
        return AppContext.getPrefs("setting").getBoolean("key_has_feedback_once", false);
    }

    public static boolean shouldShowRatingPrompt() {

        int firstVal = 5;
        int interval = 5;

        if (HomeConfigs.entries != null) {
            for (HomeConfigEntity entity : HomeConfigs.entries) {
                if (entity == null)
                    continue;
                // Only the first entry with this key is used; the break ends the scan even if
                // parsing failed.
                if ("manly_commentX".equals(entity.key)) {
                    try {
                        firstVal = HomeConfigParser.parseValue(entity.value);
                    } catch (Exception e) {
                        if (ManlyApplication.isDebugMode()) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
        }
        // A configured 0 is treated as unset and restored to the default.
        if (firstVal == 0)
            firstVal = 5;
        if (HomeConfigs.entries != null) {
            for (HomeConfigEntity entity : HomeConfigs.entries) {
                if (entity == null)
                    continue;
                if ("manly_commentY".equals(entity.key)) {
                    try {
                        interval = HomeConfigParser.parseValue(entity.value);
                    } catch (Exception e) {
                        if (ManlyApplication.isDebugMode()) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
        }
        // An interval of 0 would make the modulo below throw ArithmeticException, so it is reset
        // to 5.
        if (interval == 0)
            interval = 5;
        boolean shouldShow = false;
        // Below firstVal no prompt is shown regardless of the interval.
        if (PrefsUtils.getSaveCount() >= firstVal) {
            // True at firstVal and then every interval saves after it: with 5 and 5, counts 5, 10
            // and 15 return true while 7 returns false.
            shouldShow = Math.abs(PrefsUtils.getSaveCount() - firstVal) % interval == 0;
        }

        return shouldShow;
    }

    public static boolean shouldShowCommentPrompt() {

        int firstVal = 5;

        if (HomeConfigs.entries != null) {
            for (HomeConfigEntity entity : HomeConfigs.entries) {
                if (entity == null)
                    continue;
                if ("manly_commentZ".equals(entity.key)) {
                    try {
                        firstVal = HomeConfigParser.parseValue(entity.value);
                    } catch (Exception e) {
                        if (ManlyApplication.isDebugMode()) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
        }
        if (firstVal == 0)
            firstVal = 5;

        // Unlike the rating check, this stays true for every save count at or above the threshold.
        boolean shouldShow = PrefsUtils.getSaveCount() >= firstVal;

        return shouldShow;
    }
}
