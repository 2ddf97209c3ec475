/*
 * Declares what a host must supply: the Android context and current activity, new MIME mail
 * messages, and app identity values.
 */
package com.zalmetix.utils;

import android.app.Activity;
import android.content.Context;

import javax.mail.internet.MimeMessage;

public interface Appareil {
    Context getAppContext();

    Activity getCurrentActivity();

    MimeMessage createMimeMessage();

    String getAppId();
    String getAppName();
    String getVersion();
    int getNumSerie();
    String getStatus();
    String getYes();
    String getNo();
}
