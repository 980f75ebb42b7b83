package com.lorrelio.manly_pro.main.fragment.double_list;

/**
 * Taps in a sub-type strip: the favourites entry, the store entry, or a sub-type (by its desc).
 */
public interface ListCallback {
    void onFavouritesClick();
    void onStoreClick();
    void onSubTypeSelected(String subType);
}
