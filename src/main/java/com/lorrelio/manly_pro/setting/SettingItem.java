/*
 * Pairs the value of a choice that is stored in preferences with the label shown for it.
 */
package com.lorrelio.manly_pro.setting;

public class SettingItem {
    private String value;
    private String label;

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public SettingItem(String value, String label) {
        this.value = value;
        this.label = label;
    }
}
