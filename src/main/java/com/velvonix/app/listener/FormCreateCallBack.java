/*
 * Callback handing the implementer the title TextView and EditText of a created form.
 */
package com.velvonix.app.listener;

import android.widget.EditText;
import android.widget.TextView;

public interface FormCreateCallBack {
    void formCreated(TextView tvTitle, EditText text);
}
