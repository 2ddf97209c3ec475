/*
 * Start screen that loads shared data from both databases on a worker thread. If no user is stored
 * yet, it asks for the user's initials at the same time. Both paths end in next, and the contracts
 * list opens only after both have called it.
 */
package com.zalmetix.mmd;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmetix.mmd.data.SQL;
import com.zalmetix.mmd.data.SQLEBP;
import com.zalmetix.mmd.data.Sonde;
import com.zalmetix.utils.Utils;

public class ActivitySplash extends ActivityMMD {
    TextView info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // A connection URL containing "HIER" switches the splash image.
        if (SQL.connectionUrl.contains("HIER") || SQLEBP.connectionUrl.contains("HIER")) {
            ((ImageView)findViewById(R.id.image_start)).setImageResource(R.mipmap.debug_bleu);
        }

        info = findViewById(R.id.info);

        Utils.checkPermissionReadContacts();

        new Thread(() -> {
            setInfo("ouverture base MySql");
            SQL.init();
            setInfo("ouverture base EBP");
            SQLEBP.init();
            SQLEBP.getCommerciaux();

            setInfo("récup des adresses des clients");
            SQLEBP.getClientsEBP();
            setInfo("récup des nom des sondes");
            Sonde.sondes = SQL.getSondes();
            next();
        }).start();

        // "ZZ" is the default user from Config, meaning no initials are saved yet; otherwise the
        // second call to next is made at once.
        if (Config.user.equals("ZZ")) {
            askName();
        }
        else {
            next();
        }
    }

    /**
     * The view may only be changed on the UI thread, so the text is posted there.
     */
    private void setInfo(String txt) {
        runOnUiThread(()-> info.setText(txt));
    }

    private void askName() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Indiquez vos initiales");
        alert.setMessage("Pour avoir accès à vos clients, indiquez vos initiales");
        final EditText input = new EditText(this);
        alert.setView(input);
        // Not cancellable, so next is reached only through Ok, which also stores the initials.
        alert.setCancelable(false);
        alert.setPositiveButton("Ok", (dialog, whichButton) -> {
            Config.setUser(input.getText().toString().toUpperCase());
            next();
        });
        alert.show();
    }

    /**
     * Counts calls to next; the loader and the initials step each add one.
     */
    int validation = 0;

    /**
     * synchronized because next is called from both the worker and the UI thread; reaching 2
     * triggers the move.
     */
    private synchronized void next() {
        validation++;
        if (validation >= 2)
            runOnUiThread(()-> versListContrats(null));
    }
}
