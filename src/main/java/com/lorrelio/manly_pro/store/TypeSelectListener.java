/*
 * Callback through which TypeAdapter reports the desc of a tapped type.
 */
package com.lorrelio.manly_pro.store;

interface TypeSelectListener {
    void onTypeSelected(String category);
}
