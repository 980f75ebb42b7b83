/*
 * Holds the parsed home configuration entries in a static list and looks up integer values by key.
 */
package com.lorrelio.manly_pro.config;

import android.text.TextUtils;

import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.entity.HomeConfigEntity;
import com.lorrelio.manly_pro.home.HomeConfigParser;

import java.util.List;

public class HomeConfigs {

    public static List<HomeConfigEntity> entries;

    /**
     * Returns the parsed value of the first non-null entry whose key matches. An empty key, a null
     * list, no match or a value that fails to parse all return defaultValue.
     */
    public static int getIntConfig(String key, int defaultValue) {
        if (!TextUtils.isEmpty(key) && entries != null) {
            for (HomeConfigEntity c : entries) {
                if (c != null) {
                    if (key.equals(c.key)) {
                        try {
                            return HomeConfigParser.parseValue(c.value);
                        } catch (Exception e) {
                            if (ManlyApplication.isDebugMode())
                                e.printStackTrace();
                        }
                        break;
                    }
                }
            }
        }
        return defaultValue;
    }

}
