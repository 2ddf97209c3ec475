/*
 * Checks for a newer APK, downloads it and hands it to the package installer. onCreate sends the
 * current version code and SDK level to a web service, then keeps the returned APK address in
 * urlApk. When the version is newer, it also sets fileApk under files/newapk/, shows the release
 * notes and reveals the download button, plus the install button if the file already exists.
 * download and install rely on these static fields, so they are usable only after that check has
 * run. The class also sends the debug text by mail and applies "user=" activation commands.
 */
package com.zalmetix.mmd;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.zalmetix.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityConfiguration extends ActivityMMD {
    /**
     * These statics are shared by the onCreate worker thread, download and install.
     */
    static String urlApk;
    static File fileApk;
    static ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration);
        Button menu = findViewById(R.id.menu_config);
        menu.setOnClickListener(null);
        menu.setBackground(this.getDrawable(R.mipmap.configuration_vert));

        new Thread(() -> {
            try {
                String url = String.format("https://www.company.example/mmd/latest.php?version=%d&android=%d", BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT);
                Utils.debugInfo("get : " + url);
                String json = Utils.readUrl(url);
                JSONObject jsonVersion = new JSONObject(json);
                // "num" is compared with BuildConfig.VERSION_CODE to decide whether an update
                // exists.
                int latestVersion = jsonVersion.getInt("num");
                String version = jsonVersion.getString("versionName");
                Utils.debugInfo("version la plus recente : %s (%d)", version, latestVersion);

                urlApk = jsonVersion.getString("url");

                runOnUiThread(() -> {
                    try {
                        TextView textMaj = findViewById(R.id.text_maj);
                        if (latestVersion > BuildConfig.VERSION_CODE) {
                            // The file name is the part after the last '/', so "a/b/app.apk" gives
                            // "app.apk".
                            int posBasename = urlApk.lastIndexOf('/');
                            fileApk = new File(getFilesDir(), "newapk/" + urlApk.substring(posBasename + 1));
                            // The directory is created here so that FileOutputStream can later
                            // open fileApk.
                            new File(getFilesDir() + "/newapk/").mkdirs();
                            StringBuilder sb = new StringBuilder("Une version plus récente est disponible : " + version);
                            JSONArray jsa = jsonVersion.getJSONArray("releaseNotes");
                            for (int i = 0; i < jsa.length(); ++i) {
                                sb.append('\n');
                                sb.append(jsa.getString(i));
                            }
                            textMaj.setText(sb.toString());

                            findViewById(R.id.download).setVisibility(View.VISIBLE);

                            // The install button also appears when an earlier download left the
                            // file in place.
                            if (fileApk.exists()) {
                                findViewById(R.id.install).setVisibility(View.VISIBLE);
                            }
                        } else {
                            textMaj.setText("Version à jour : " + BuildConfig.VERSION_NAME);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    public void download(View view) {
        Utils.debugInfo("download file " + urlApk);

        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Downloading file. Please wait...");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Dismissing the dialog ends the copy loop, because the loop checks isShowing.
        pDialog.setCancelable(true);
        pDialog.show();

        new Thread(() -> {
            try {
                URL url = new URL(urlApk);
                URLConnection connection = url.openConnection();
                connection.connect();
                // The length is -1 when the server does not send it, which gives a maximum of 0. A
                // 5,000,000-byte file gives 4882.
                int length = connection.getContentLength();
                pDialog.setMax(length / 1024);
                pDialog.setProgressNumberFormat("%d ko / %d ko");

                int count;
                // openStream opens a second connection. The first one is used only for the content
                // length.
                try (InputStream input = new BufferedInputStream(url.openStream(), 1024 * 64);
                     OutputStream output = new FileOutputStream(fileApk)) {
                    byte data[] = new byte[1024 * 64];
                    long total = 0;
                    // The loop ends at end of stream, where count is -1, or when the dialog is
                    // closed, where count keeps the last positive read.
                    while ((count = input.read(data)) != -1 && pDialog.isShowing()) {
                        total += count;
                        output.write(data, 0, count);
                        // Progress is in KiB. After three 65536-byte reads, total is 196608 and
                        // progress is 192.
                        int progress = (int) (total / 1024);
                        runOnUiThread(() -> pDialog.setProgress(progress));
                    }
                }

                // annulé : le fichier incomplet n'est pas gardé
                if (count != -1)
                    fileApk.delete();
                else
                    runOnUiThread(() -> ActivityMMD.current.findViewById(R.id.install).setVisibility(View.VISIBLE));
            } catch (Exception e) {
                // Any failure removes the partial file and shows a short alert.
                fileApk.delete();
                Utils.smallAlerte("Impossible de télécharger la mise à jour");
                Utils.debugInfo("exception bg : " + e.getMessage());
            }
            // The dialog is dismissed on every path, whether the download succeeded, was cancelled
            // or failed.
            runOnUiThread(() -> pDialog.dismiss());
        }).start();
    }

    /**
     * Requires fileApk to be set and to exist. The FileProvider authority must match the provider
     * declared for the app, and the read grant lets the installer open the content URI.
     */
    public void install(View view) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.INSTALL_PACKAGE");

        Utils.debugInfo("installing : " + fileApk.getName());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri data = FileProvider.getUriForFile(this, "com.zalmetix.mmd.fileprovider", fileApk);
        Utils.debugInfo("file provider : " + data.toString());
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    public void debug(View view) {
        TextView tv = findViewById(R.id.debug_text);
        // Sends the text of the debug field with an empty attachment list.
        Utils.sendDebugMail("dev@mail.example", tv.getText().toString(), new ArrayList<>(), "Message envoyé avec succès", "Erreur envoi mail");
    }

    public void activer(View view) {
        String cde = ((EditText)findViewById(R.id.commande)).getText().toString();
        Utils.debugInfo("cde d'activation : %s", cde);
        // Only commands starting with "user=" are acted on. The rest is the new user, so "user=%"
        // sets Config.user to "%".
        if (cde.startsWith("user="))
            Config.setUser(cde.substring(5));
    }
}
