/*
 * Loans screen: fetches loans through SQL on a worker thread and binds them on the UI thread to a
 * list filtered by the box text and the voir_tout switch. nouveauPret opens the loan screen on a
 * fresh Pret.
 */
package com.zalmetix.mmd;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.zalmetix.mmd.data.Pret;
import com.zalmetix.mmd.data.SQL;

import java.util.ArrayList;

public class ActivityListPrets extends ActivityMMD {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_prets);
        Button menu = findViewById(R.id.menu_prets);
        menu.setOnClickListener(null);
        menu.setBackground(getDrawable(R.mipmap.prets_vert));

        new Thread(() -> {
            final ArrayList<Pret> prets = SQL.getPrets();
            runOnUiThread(() -> {
                Pret.AdapterPret adapter = new Pret.AdapterPret(this, prets);
                ListView liste = findViewById(R.id.liste_prets);
                liste.setAdapter(adapter);
                // Passing the switch prefixes the filter text with 1 or 0, so the adapter's filter
                // sees both inputs.
                filtreListe(adapter, findViewById(R.id.voir_tout));
            });
        }).start();
    }

    public void nouveauPret(View view) {
        ActivityPret.pret = new Pret();
        startActivity(new Intent(this, ActivityPret.class));
    }
}
