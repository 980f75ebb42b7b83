/*
 * Carries the preference key and the newly chosen value of a changed setting.
 */
package com.lorrelio.manly_pro.setting;

public class SettingChangedEvent {

    String key;
    String value;

    public SettingChangedEvent(String key, String newValue) {
        this.key = key;
        this.value = newValue;

    }
}
