/*
 * Base for fragments whose view comes from a layout id, built in a fixed order: onCreateView calls
 * prepare, inflates getLayoutId() without attaching it to the container, then hands the root to
 * initView. Unless a subclass returns true from isEventBusDisabled, the fragment registers with
 * the shared EventBus in onCreate and unregisters in onDestroy.
 */
package com.lorrelio.manly_pro.base;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrelio.manly_pro.utils.EventBus;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    private int layoutId;

    /**
     * Read in both onCreate and onDestroy, so an override must return the same value each time or
     * registration and unregistration will not pair up.
     */
    protected boolean isEventBusDisabled() {
        return false;
    }

    /**
     * 获取控件对象
     *
     * @param view 控件的外级容器
     * @param id   控件ID
     * @return 控件对象
     */
    protected <T extends View> T findView(@NonNull View view, @IdRes int id) {
        return view.findViewById(id);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isEventBusDisabled()) {
            EventBus.getInstance().register(this);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // prepare runs before inflation, so it is where a subclass can call setLayoutId; otherwise
        // layoutId is still 0 when inflate runs.
        prepare();
        View view = inflater.inflate(getLayoutId(),container,false);
        initView(view);
        return view;
    }

    /**
     * 创建视图之前的准备工作
     */
    public abstract void prepare();

    /**
     * 初始化界面，并获取对象
     */
    protected abstract void initView(View view);

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!isEventBusDisabled()) {
            EventBus.getInstance().unregister(this);
        }
    }

    @Override
    public void onClick(View v) {

    }

    public int getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }
}
