/*
 * Exposes one JavaScript-callable method that passes each string from the page to the registered
 * listener; calls made before setListener are dropped.
 */
package com.melreria.androidtv;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class WebAppInterface
{
    Context mContext;
    CustomEventListener event_listener = null;

    public WebAppInterface(Context c)
    {
        mContext = c;
    }

    public void setListener(CustomEventListener ev)
    {
        event_listener = ev;
    }

    @JavascriptInterface
    public void call(String data)
    {
        if(event_listener != null) {
            event_listener.onCall(data);
        }
    }
}
