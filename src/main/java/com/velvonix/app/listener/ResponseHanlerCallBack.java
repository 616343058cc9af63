/*
 * Callback receiving an HTTP status code, the response headers and a parsed JSONObject body.
 */
package com.velvonix.app.listener;

import org.apache.http.Header;
import org.json.JSONObject;

public interface ResponseHanlerCallBack {
    void responseCallBack(int statusCode, Header[] headers, JSONObject response);
}
