/*
 * Gathers logging under one tag, user messages that can be raised from any thread by posting to
 * the main looper, a whole-URL reader, a contacts permission check and a debug mail sent on a
 * worker thread. The methods that show something or send mail read the Appareil stored by init, so
 * init has to run before them.
 */
package com.zalmetix.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import javax.mail.Message;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Helpers shared by the screens: logs, messages to the user (from any thread), web reads and the
 * debug mail. init must run first, with the app's Appareil.
 */
public abstract class Utils {
    private static final String TAG = "MMD";
    /**
     * Set by init; null until then, so the alert, permission and mail methods fail if called
     * first.
     */
    private static Appareil appareil;

    public static final SimpleDateFormat frenchDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);

    public static void init(Appareil appareil) {
        Utils.appareil = appareil;
    }

    /**
     * Reads the whole body in 8 KB chunks and decodes it as UTF-8 only at the end, so a multibyte
     * character split across two chunks still decodes; the stream is closed on every exit and
     * errors go to the caller.
     */
    public static String readUrl(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    public static void debugException(Exception e) {
        Log.e(TAG, "exception", e);
    }

    public static void debugInfo(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    // the message is prefixed with the place of the call
    public static void debugLine(String format, Object... args) {
        // Index 0 is debugLine itself, so index 1 is the method that called it.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d(TAG, caller.getFileName() + ":" + caller.getLineNumber() + " " + String.format(format, args));
    }

    private static void onUiThread(Runnable runnable) {
        // Posting rather than running lets worker threads call the alert methods; the runnable
        // runs later, on the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // a short message that goes away by itself
    public static void smallAlerte(String message) {
        debugInfo("alerte : %s", message);
        // Uses the application context, so the message needs no screen in front.
        onUiThread(() -> Toast.makeText(appareil.getAppContext(), message, Toast.LENGTH_LONG).show());
    }

    // a message that stays until the user closes it
    public static void alerte(String message) {
        debugInfo("alerte : %s", message);
        // A dialog needs an activity window, hence the current activity; the Ok button with no
        // listener only closes the dialog.
        onUiThread(() -> new AlertDialog.Builder(appareil.getCurrentActivity())
                .setTitle(appareil.getAppName())
                .setMessage(message)
                .setPositiveButton("Ok", null)
                .show());
    }

    public static void checkPermissionReadContacts() {
        Activity activity = appareil.getCurrentActivity();
        // Asks only when the permission is not yet granted; the answer comes back to that activity
        // with request code 1.
        if (activity.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            activity.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
    }

    /**
     * Sends text, the app's status and the files to the address on a thread of its own, then tells
     * the user okMessage or errorMessage.
     */
    public static void sendDebugMail(String to, String text, List<File> files, String okMessage, String errorMessage) {
        // Any failure while building the message, attaching a file or sending is logged and turns
        // into errorMessage; okMessage shows only after Transport.send returns.
        new Thread(() -> {
            try {
                MimeMessage message = appareil.createMimeMessage();
                message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
                message.setSubject(String.format("%s %s : debug", appareil.getAppName(), appareil.getVersion()));
                MimeMultipart content = new MimeMultipart();
                MimeBodyPart body = new MimeBodyPart();
                body.setText(text + "\n\n" + appareil.getStatus(), "UTF-8");
                content.addBodyPart(body);
                for (File file : files) {
                    MimeBodyPart attachment = new MimeBodyPart();
                    attachment.attachFile(file);
                    content.addBodyPart(attachment);
                }
                message.setContent(content);
                Transport.send(message);
                smallAlerte(okMessage);
            } catch (Exception e) {
                debugException(e);
                smallAlerte(errorMessage);
            }
        }).start();
    }
}
