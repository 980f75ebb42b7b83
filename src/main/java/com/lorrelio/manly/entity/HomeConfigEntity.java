/*
 * A serializable record of three strings (key, value and description) with public fields, plus a
 * no-argument constructor next to the full one.
 */
package com.lorrelio.manly.entity;

import java.io.Serializable;

public class HomeConfigEntity implements Serializable {

    public String key;

    @Override
    public String toString() {
        return "HomeConfigEntity{" +
                "key='" + key + '\'' +
                ", value='" + value + '\'' +
                ", desc='" + desc + '\'' +
                '}';
    }

    public String value;
    public String desc;

    public HomeConfigEntity(String key, String value, String desc) {
        this.key = key;
        this.value = value;
        this.desc = desc;
    }

    /**
     * Leaves all three fields null, so callers can fill them in directly afterwards.
     */
    public HomeConfigEntity() {
    }
}
