/*
 * Reports progress as two ints, pecent and totals, leaving their units to callers.
 */
package com.velvonix.app.listener;

public interface ProgressListener {
    void progress(int pecent, int totals);
}
