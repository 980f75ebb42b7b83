/*
 * Holds one setting's title, description, preference key, choices and current selection.
 * Subclasses decide what choosing does by implementing onItemSelected, which selectItem reaches
 * from a list position.
 */
package com.lorrelio.manly_pro.setting;

import java.util.List;

public abstract class SettingGroup {
    private List<SettingItem> items;
    private String title;
    private String content;
    private String key;
    private SettingItem selectedItem;

    public List<SettingItem> getItems() {
        return items;
    }

    /**
     * Passes on the looked-up item, which is null for a position outside the list.
     */
    public void selectItem(int position) {
        onItemSelected(getItem(position));
    }

    public abstract void onItemSelected(SettingItem item);


    public SettingGroup(String title, String content, String key, List<SettingItem> items) {
        this.title = title;
        this.content = content;
        this.key = key;
        this.items = items;

    }

    public String getKey() {
        return key;
    }

    public boolean isHeaderPosition(int position) {
        return position == 0;
    }

    public boolean isSelectedPosition(int position) {
        return position == getSize();
    }

    /**
     * Any failure, such as an index outside 0 to size-1 or a null list, is logged and becomes a
     * null return instead of an exception.
     */
    public SettingItem getItem(int position) {
        SettingItem item = null;
        try {
            item = items.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public int getSize() {
        return items == null ? 0 : items.size();
    }

    public int getCount() {
        return getSize();
    }


    /**
     * SettingItem does not override equals, so this matches only the same instance that was passed
     * to setSelected, not another item with an equal value.
     */
    public boolean isSelected(SettingItem item) {
        return selectedItem.equals(item);
    }

    public void setSelected(SettingItem selectedItem) {
        this.selectedItem = selectedItem;
    }


}
