/*
 * Shows one loan held in the static pret field and lets the user edit its client, product and
 * comment. save writes the form back into pret, then updates or creates the record on a worker
 * thread, and retour records the return. Database calls stay off the UI thread.
 */
package com.zalmetix.mmd;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalmetix.mmd.data.Pret;
import com.zalmetix.mmd.data.SQL;

public class ActivityPret extends ActivityMMD {

    /**
     * Must be set before this activity starts, because onCreate reads it at once; save and retour
     * change this shared object in place.
     */
    public static Pret pret;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pret);

        TextView title = findViewById(R.id.titre);
        title.setText(pret.getTitle());
        TextView desc = findViewById(R.id.desc);
        // Without a creation date the description keeps its layout text; with both dates it reads
        // "Création : X" then "Retour : Y", each on its own line.
        if (pret.creation != null) {
            String description = String.format("Création : %s%n", pret.creation);
            if (pret.retour != null)
                description = String.format("%sRetour : %s%n", description, pret.retour);
            desc.setText(description);
        }
        // The return button stays visible only for a loan that was created and not yet returned.
        if (!(pret.creation != null && pret.retour == null))
            findViewById(R.id.retour).setVisibility(View.GONE);

        ((EditText)findViewById(R.id.client)).setText(pret.client);
        ((EditText)findViewById(R.id.produit)).setText(pret.produit);
        ((EditText)findViewById(R.id.commentaire)).setText(pret.commentaire);
    }

    public void save(View view) {
        pret.client = readEditText(R.id.client);
        pret.produit = readEditText(R.id.produit);
        pret.commentaire = readEditText(R.id.commentaire);

        new Thread(() -> {
            // A creation date means the loan already exists, so it is updated and the screen
            // rebuilt; otherwise a new record is inserted.
            if (pret.creation != null) {
                SQL.savePret(pret);
                runOnUiThread(this::recreate);
            }
            else {
                // With user "%" no initials come from Config, so a dialog asks for them,
                // upper-cases them into rep, and starts the insert on a new thread after Ok.
                if (Config.user.equals("%")) {
                    runOnUiThread(() -> {
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        alert.setTitle("Initiales du commercial");
                        final EditText input = new EditText(this);
                        alert.setView(input);
                        alert.setPositiveButton("Ok", (dialog, whichButton) -> {
                            pret.rep = input.getText().toString().toUpperCase();
                            new Thread(() -> {
                                SQL.createPret(pret);
                                versStockVoiture(null);
                            }).start();
                        });
                        alert.show();
                    });
                }
                else {
                    pret.rep = Config.user;
                    SQL.createPret(pret);
                    versStockVoiture(null);
                }
            }
        }).start();
    }

    public void retour(View view) {
        new Thread(() -> {
            SQL.retourPret(pret);
            versStockVoiture(null);
        }).start();
    }
}
