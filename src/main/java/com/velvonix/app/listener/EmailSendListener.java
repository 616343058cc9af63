/*
 * Single no-argument callback that implementers receive for an email send.
 */
package com.velvonix.app.listener;

public interface EmailSendListener {
    public void emailSendCallBack();
}
