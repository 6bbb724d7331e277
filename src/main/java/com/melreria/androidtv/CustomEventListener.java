/*
 * Callback that receives each raw message string forwarded from the web page.
 */
package com.melreria.androidtv;

import java.util.EventListener;

public interface CustomEventListener extends EventListener
{
    public void onCall(String data);
}
