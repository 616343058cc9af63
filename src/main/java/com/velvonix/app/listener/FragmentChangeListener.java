/*
 * Callback asking the implementer to switch to the screen named by a FragmentType value.
 */
package com.velvonix.app.listener;

import com.velvonix.app.util.FragmentType;

public interface FragmentChangeListener {
    void changeFragment(FragmentType fragmentType);
}
