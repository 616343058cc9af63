/*
 * Combines the loopj JSON response handler with both callback interfaces; its two callback bodies
 * do nothing, so subclasses override what they need.
 */
package com.velvonix.app.listener;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

public class ResponseHandler extends JsonHttpResponseHandler implements ResponseHanlerCallBack, ProgressListener {
    @Override
    public void responseCallBack(int statusCode, Header[] headers, JSONObject response) {

    }

    @Override
    public void progress(int pecent, int totals) {

    }
}
