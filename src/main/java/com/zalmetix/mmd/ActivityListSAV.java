/*
 * After-sales screen: fetches SAV rows through SQL on a worker thread and, on the UI thread, binds
 * them to a list filtered by the box text and the voir_tout switch.
 */
package com.zalmetix.mmd;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;

import com.zalmetix.mmd.data.SAV;
import com.zalmetix.mmd.data.SQL;

import java.util.ArrayList;

public class ActivityListSAV extends ActivityMMD {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_sav);
        Button menu = findViewById(R.id.menu_sav);
        menu.setOnClickListener(null);
        // Disabling and greening this screen's menu button marks it as the current one.
        menu.setBackground(getDrawable(R.mipmap.sav_vert));

        new Thread(() -> {
            final ArrayList<SAV> savs = SQL.getSavs();
            runOnUiThread(() -> {
                SAV.AdapterSAV adapter = new SAV.AdapterSAV(this, savs);
                ListView liste = findViewById(R.id.liste_sav);
                liste.setAdapter(adapter);
                filtreListe(adapter, findViewById(R.id.voir_tout));
            });
        }).start();
    }
}
