/*
 * Adds nothing to EditText; the three constructors forward to the superclass so the view can be
 * built in code or inflated from layout XML.
 */
package com.velvonix.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Multi-line text field for notes, descriptions, names and witness details.
 */
public class MyEditor extends EditText {

    public MyEditor(Context context) {
        super(context);
    }

    public MyEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
