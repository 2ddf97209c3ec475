/*
 * Shows one invoice, set beforehand in the static facture: its toString as title, then its lines,
 * fetched by facture.id on a worker thread and given to a ListView adapter on the UI thread.
 */
package com.zalmetix.mmd;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmetix.mmd.data.EbpFacture;
import com.zalmetix.mmd.data.EbpLigneFacture;
import com.zalmetix.mmd.data.SQLEBP;

import java.util.ArrayList;

public class ActivityDetailFacture extends ActivityMMD {

    public static EbpFacture facture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_facture);

        TextView titre = findViewById(R.id.titre);
        titre.setText(facture.toString());

        new Thread(() -> {
            // The query runs off the UI thread; only the adapter is set back on it.
            final ArrayList<EbpLigneFacture> lignes = SQLEBP.getLignesFacture(facture.id);
            runOnUiThread(() -> {
                ListView liste = findViewById(R.id.liste_lignes);
                liste.setAdapter(new EbpLigneFacture.AdapterLigneFacture(this, lignes));
            });
        }).start();
    }
}
