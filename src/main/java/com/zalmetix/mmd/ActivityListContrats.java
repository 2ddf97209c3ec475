/*
 * Contracts screen: loads the contracts through SQL on a worker thread, keeps them in the static
 * Contrat.contrats, then on the UI thread binds them to the list with a filter box and no
 * voir-tout switch.
 */
package com.zalmetix.mmd;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;

import com.zalmetix.mmd.data.Contrat;
import com.zalmetix.mmd.data.SQL;

public class ActivityListContrats extends ActivityMMD {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_contrats);
        Button menu = findViewById(R.id.menu_contrats);
        menu.setOnClickListener(null);
        menu.setBackground(getDrawable(R.mipmap.contrats_vert));

        new Thread(() -> {
            // The shared static list is replaced each time this screen opens.
            Contrat.contrats = SQL.getContrats();
            runOnUiThread(() -> {
                Contrat.AdapterContrat adapter = new Contrat.AdapterContrat(this, Contrat.contrats);
                ListView liste = findViewById(R.id.liste_contrats);
                liste.setAdapter(adapter);
                filtreListe(adapter, null);
            });
        }).start();
    }

}
