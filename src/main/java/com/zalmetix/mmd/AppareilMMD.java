/*
 * Implements the Appareil interface that Utils receives in InitApp. It gives Utils the app
 * context, the current activity, status text, names, version and a preconfigured mail message.
 * getNumSerie always returns 0.
 */
package com.zalmetix.mmd;

import android.app.Activity;
import android.content.Context;

import com.zalmetix.utils.Appareil;
import com.zalmetix.utils.Utils;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class AppareilMMD implements Appareil {
    @Override
    public Context getAppContext() {
        return InitApp.appContext;
    }

    @Override
    public Activity getCurrentActivity() {
        return ActivityMMD.current;
    }

    @Override
    public String getStatus() {
        return Config.getStatus();
    }

    @Override
    public int getNumSerie() {
        return 0;
    }

    @Override
    public String getAppName() {
        return InitApp.appContext.getString(R.string.app_name);
    }

    @Override
    public String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    @Override
    public String getAppId() {
        return BuildConfig.APPLICATION_ID;
    }

    @Override
    public String getYes() {
        return "Oui";
    }

    @Override
    public String getNo() {
        return "Non";
    }

    @Override
    public MimeMessage createMimeMessage() {
        try {
            // These settings go into the JVM-wide system properties: SMTP over SSL on port 465
            // with authentication.
            Properties properties = System.getProperties();
            properties.setProperty("mail.smtp.host", "ssl0.ovh.net");
            properties.put("mail.smtp.socketFactory.port", "465");
            properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            properties.put("mail.smtp.auth", "true");
            properties.put("mail.smtp.port", "465");

            // Supplies the fixed sender account whenever the mail session needs to authenticate.
            Authenticator auth = new Authenticator() {
                @Override
                public PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication("sender@company.example", "SMTP_PASSWORD_PLACEHOLDER");
                }
            };

            // getDefaultInstance returns the process-wide default session, so the properties and
            // authenticator from its first creation are the ones kept.
            Session session = Session.getDefaultInstance(properties, auth);
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress("noreply@company.example"));
            return message;
        } catch (Exception e) {
            Utils.debugException(e);
            return null;
        }
    }
}
