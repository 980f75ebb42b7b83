/*
 * Holds a list of HomeConfigEntity values named config, with a getter and a setter. toString
 * prints the list in its own string form.
 */
package com.lorrelio.manly_pro.entity;

import java.util.List;

public class HomeEntity {
    private List<HomeConfigEntity> config;

    public List<HomeConfigEntity> getConfig() {
        return config;
    }

    public void setConfig(List<HomeConfigEntity> config) {
        this.config = config;
    }

    @Override
    public String toString() {
        return "HomeEntity{" +
                "config=" + config +
                '}';
    }
}
