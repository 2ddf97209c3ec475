/*
 * Shows the open orders returned by SQLEBP.getCommandes. A background thread loads them, then the
 * UI thread sums TTC overall and per rep for the header and binds the orders to a list. Clicking a
 * row hands that order to ActivityDetailFacture through its static field and opens it.
 */
package com.zalmetix.mmd;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmetix.mmd.data.EbpFacture;
import com.zalmetix.mmd.data.SQLEBP;
import com.zalmetix.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityCommandes extends ActivityMMD {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_commandes);
        // This screen's own menu button is disabled and switched to the commandes_vert background.
        Button menu = findViewById(R.id.menu_commandes);
        menu.setOnClickListener(null);
        menu.setBackground(this.getDrawable(R.mipmap.commandes_vert));

        new Thread(() -> {
            try {
                ArrayList<EbpFacture> commandes = SQLEBP.getCommandes();

                runOnUiThread(() -> {
                    // euro is a float running total of ttc over every order.
                    float euro = 0;
                    try {
                        // A rep seen for the first time starts at 0, so two orders of 100 and 50
                        // for one rep give 150 for that rep.
                        HashMap<String, Float> repEuro = new HashMap<>();
                        for (EbpFacture commande : commandes) {
                            euro += commande.ttc;
                            Float lastEuro = repEuro.get(commande.rep);
                            if (lastEuro == null) lastEuro = 0.0f;
                            repEuro.put(commande.rep, lastEuro + commande.ttc);
                        }

                        TextView desc = findViewById(R.id.desc);
                        String descStr = String.format("Carnet: %,.2f€ TTC", euro);
                        // Per-rep lines are shown only when Config.user is exactly "%", in HashMap
                        // order.
                        if (Config.user.equals("%")) {
                            descStr += "\n";
                            for (Map.Entry<String, Float> entry : repEuro.entrySet())
                                descStr = String.format("%s%n%s : %,.2f€ TTC", descStr, entry.getKey(), entry.getValue());
                        }
                        desc.setText(descStr);

                        ArrayAdapter<EbpFacture> adapter = new ArrayAdapter<>(ActivityMMD.current,
                                R.layout.text_list_item, commandes);
                        ListView liste = findViewById(R.id.liste_commandes);
                        liste.setAdapter(adapter);
                        // The click lambda reads from the same commandes list that backs the
                        // adapter, so pos maps directly to an order.
                        liste.setOnItemClickListener((p, v, pos, id) -> {
                            ActivityDetailFacture.facture = commandes.get(pos);
                            startActivity(new Intent(this, ActivityDetailFacture.class));
                        });

                    } catch (Exception e) {
                        Utils.debugException(e);
                    }
                });

            } catch (Exception e) {
                Utils.debugException(e);
            }
        }).start();
    }
}
