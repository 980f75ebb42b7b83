package com.lorrelio.manly_pro.main.fragment.double_list;

/**
 * Reports a list load starting, finishing, or failing with a message.
 */
public interface ListCallback {
    void onLoadStarted();
    void onLoadFinished();
    void onError(String message);
}
