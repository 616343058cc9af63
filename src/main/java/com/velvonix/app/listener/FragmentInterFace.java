/*
 * Fragment setup contract: one method prepares data, the other binds to a given View.
 */
package com.velvonix.app.listener;

import android.view.View;

public interface FragmentInterFace {
    void initData();
    void initView(View view);
}
