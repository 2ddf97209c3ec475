/*
 * Loads a sales challenge for the current user and shows its totals and lines. A background thread
 * reads a JSON object from a web service for Config.user, takes the SQL text from its "sql" field
 * and runs it through SQLEBP.getLignesChallenge. Back on the UI thread it fills the title, sums
 * quantity and amount overall and per rep, and binds the lines to the list through
 * EbpLigneChallenge.AdapterLigneChallenge.
 */
package com.zalmetix.mmd;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmetix.mmd.data.EbpLigneChallenge;
import com.zalmetix.mmd.data.SQLEBP;
import com.zalmetix.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ActivityChallenge extends ActivityMMD {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_challenge);
        // This screen's own menu button gets no click listener and the challenge_vert background,
        // so tapping it does nothing while this screen is open.
        Button menu = findViewById(R.id.menu_challenge);
        menu.setOnClickListener(null);
        menu.setBackground(this.getDrawable(R.mipmap.challenge_vert));

        // Network and database calls run off the main thread. A failure before runOnUiThread is
        // only logged, and the views keep their layout values.
        new Thread(() -> {
            try {
                String url = String.format("https://www.company.example/mmd/challenge.php?user=%s", Config.user);
                String json = Utils.readUrl(url);
                JSONObject jsonobj = new JSONObject(json);
                // The query text comes from the server response and is passed unchanged to SQLEBP.
                String sql = jsonobj.getString("sql");
                ArrayList<EbpLigneChallenge> lignes = SQLEBP.getLignesChallenge(sql);

                // Views may only be touched on the main thread. The lambda reuses jsonobj and
                // lignes from the worker thread.
                runOnUiThread(() -> {
                    try {
                        TextView titre = findViewById(R.id.titre);
                        titre.setText(jsonobj.getString("titre"));

                        int nb = 0;
                        float euro = 0;
                        // A rep with no entry yet starts at zero. For example, lines (A, 2, 10.0),
                        // (A, 1, 5.0) and (B, 3, 9.0) give repNb A=3, B=3 and repEuro A=15.0,
                        // B=9.0.
                        HashMap<String, Integer> repNb = new HashMap<>();
                        HashMap<String, Float> repEuro = new HashMap<>();
                        for (EbpLigneChallenge ligne : lignes) {
                            nb += ligne.qte;
                            euro += ligne.total;
                            Integer lastNb = repNb.get(ligne.rep);
                            if (lastNb == null) lastNb = 0;
                            repNb.put(ligne.rep, lastNb + ligne.qte);
                            Float lastEuro = repEuro.get(ligne.rep);
                            if (lastEuro == null) lastEuro = 0.0f;
                            repEuro.put(ligne.rep, lastEuro + ligne.total);
                        }

                        TextView desc = findViewById(R.id.desc);
                        // %,.2f groups thousands and keeps two decimals in the default locale, so
                        // 1234.5 prints as 1,234.50 in an English locale.
                        String descStr = String.format("%s\n%d ventes / %,.2f€", jsonobj.getString("desc"), nb, euro);
                        // The per-rep breakdown is added only when Config.user is exactly "%".
                        // HashMap order is unspecified, so reps appear in no fixed order.
                        if (Config.user.equals("%")) {
                            descStr += "\n";
                            for (Map.Entry<String, Integer> entry : repNb.entrySet())
                                descStr = String.format("%s%n%s : %d ventes / %,.2f€", descStr, entry.getKey(), entry.getValue(), repEuro.get(entry.getKey()));
                        }
                        desc.setText(descStr);

                        EbpLigneChallenge.AdapterLigneChallenge adapter = new EbpLigneChallenge.AdapterLigneChallenge(this, lignes);
                        ListView liste = findViewById(R.id.liste_ventes);
                        liste.setAdapter(adapter);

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
