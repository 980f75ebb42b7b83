/*
 * Serializable holder of public key, value and desc strings; the no-argument constructor leaves
 * all three null.
 */
package com.lorrelio.manly_pro.entity;

import java.io.Serializable;

public class HomeConfigEntity implements Serializable {
    public String key;
    public String value;
    public String desc;

    public HomeConfigEntity(String key, String value, String desc) {
        this.key = key;
        this.value = value;
        this.desc = desc;
    }

    public HomeConfigEntity() {

    }

    @Override
    public String toString() {
        return "HomeConfigEntity{" +
                "key='" + key + '\'' +
                ", value='" + value + '\'' +
                ", desc='" + desc + '\'' +
                '}';
    }
}
