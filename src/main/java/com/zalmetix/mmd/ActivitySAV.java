/*
 * Shows one after-sales case held in the static sav field, with a state spinner, editable
 * supplier, product, serial and contact fields, and its comment history loaded in the background.
 * save copies the form into sav and saves it on a worker thread. It appends a dated history entry
 * when the state changed or a comment was typed, then rebuilds the screen so the history is
 * reloaded.
 */
package com.zalmetix.mmd;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalmetix.mmd.data.SAV;
import com.zalmetix.mmd.data.SQL;
import com.zalmetix.utils.Utils;

import java.util.Date;

public class ActivitySAV extends ActivityMMD {

    /**
     * Must be set before the activity starts; onCreate reads it directly.
     */
    public static SAV sav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sav);

        TextView title = findViewById(R.id.titre);
        title.setText(sav.getTitle());
        TextView desc = findViewById(R.id.desc);
        desc.setText(String.format("Création : %s%nDernière modif : %s%n", sav.creation, sav.modification));

        Spinner etat = findViewById(R.id.etat);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, SAV.etats);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        etat.setAdapter(adapter);
        // getPosEtat gives the spinner index of the current state; in save, etatsVal maps the same
        // index back to the stored value.
        etat.setSelection(sav.getPosEtat());

        EditText fournisseur = findViewById(R.id.fournisseur);
        fournisseur.setText(sav.fournisseur);
        EditText produit = findViewById(R.id.produit);
        produit.setText(sav.produit);
        EditText numserie = findViewById(R.id.numserie);
        numserie.setText(sav.numSerie);
        ((EditText)findViewById(R.id.nomcontact)).setText(sav.nomContact);
        ((EditText)findViewById(R.id.telcontact)).setText(sav.telContact);
        ((EditText)findViewById(R.id.mailcontact)).setText(sav.mailContact);

        // The history is read off the UI thread, then set on the view through runOnUiThread.
        new Thread(() -> {
            final String histo = SQL.getCommentairesSav(sav);
            runOnUiThread(() -> {
                TextView historique = findViewById(R.id.historique);
                historique.setText(histo);
            });
        }).start();
    }

    public void save(View view) {
        Spinner etat = findViewById(R.id.etat);
        // Computed before sav.etat is overwritten on the next line; after that, the change could
        // no longer be seen.
        boolean newEtat = SAV.etatsVal.get(etat.getSelectedItemPosition()) != sav.etat;
        sav.etat = SAV.etatsVal.get(etat.getSelectedItemPosition());
        sav.fournisseur = readEditText(R.id.fournisseur);
        sav.produit = readEditText(R.id.produit);
        sav.numSerie = readEditText(R.id.numserie);
        sav.nomContact = readEditText(R.id.nomcontact);
        sav.telContact = readEditText(R.id.telcontact);
        sav.mailContact = readEditText(R.id.mailcontact);
        // The comment box only holds a new entry to append; it is not stored on sav.
        String comment = readEditText(R.id.commentaire);

        new Thread(() -> {
            SQL.saveSav(sav);
            String commentaire = comment;
            // With a new state X, an empty box gives "Nouvel état : X", while "ok" typed by user
            // AB gives "Nouvel état : X", a newline, then "(AB) ok". A comment with no state
            // change is kept as typed. Each entry is then prefixed with the current date and ended
            // by a blank line.
            if (newEtat || !commentaire.isEmpty()) {
                if (newEtat) {
                    if (commentaire.isEmpty())
                        commentaire = String.format("Nouvel état : %s", sav.nameOfEtat());
                    else {
                        if (!Config.user.equals("%"))
                            commentaire = String.format("(%s) %s", Config.user, commentaire);
                        commentaire = String.format("Nouvel état : %s%n%s", sav.nameOfEtat(), commentaire);
                    }
                }
                commentaire = String.format("%s : %s%n%n", Utils.frenchDateFormat.format(new Date()), commentaire);

                SQL.ajouteCommentaire(sav, commentaire);
            }

            // Clearing the box and recreating reruns onCreate, which fetches the updated history.
            runOnUiThread(()-> {
                ((EditText)findViewById(R.id.commentaire)).setText("");
                recreate();
            });
        }).start();
    }
}
