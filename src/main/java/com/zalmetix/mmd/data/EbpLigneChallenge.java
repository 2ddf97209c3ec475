/*
 * Represents one sold invoice line counted for a challenge, with its date, invoice, client, rep,
 * description, quantity and total, and shows such lines in a read-only list. getEntete and
 * getDetail build the two texts of each row. AdapterLigneChallenge puts them into the
 * ligne_facture layout, with no filtering and no click action.
 */
package com.zalmetix.mmd.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalmetix.mmd.ActivityChallenge;
import com.zalmetix.mmd.Config;
import com.zalmetix.mmd.R;
import com.zalmetix.utils.Utils;

import java.util.Date;
import java.util.List;

public class EbpLigneChallenge {
    public Date datefact;
    public String fact, client, rep, descr;
    public int qte;
    public float total;

    public EbpLigneChallenge(Date datefact, String fact, String client, String rep, String descr, int qte, float total) {
        this.datefact = datefact;
        this.fact = fact;
        this.client = client;
        this.rep = rep;
        this.descr = descr;
        this.qte = qte;
        this.total = total;
    }

    public String getEntete() {
        String res = String.format("%d   %s", qte, descr);
        // The rep is prefixed only when Config.user is "%". Otherwise the heading is the quantity
        // and description alone.
        if(Config.user.equals("%")) return rep + " : " + res;
        return res;
    }

    public String getDetail() {
        // The total uses a grouping separator, width 7 and two decimals. Date and invoice follow
        // on an indented line, then the client on another.
        return String.format("%,7.2f €\n  %s : %s\n  %s", total, Utils.frenchDateFormat.format(datefact), fact, client);
    }

    public static class AdapterLigneChallenge extends ArrayAdapter<EbpLigneChallenge> {

        /**
         * getItem and getCount read this list directly, so rows follow it in order with no
         * filtered view.
         */
        List<EbpLigneChallenge> lignes;

        public AdapterLigneChallenge(ActivityChallenge context, List<EbpLigneChallenge> lignes) {
            super(context, 0, lignes);
            this.lignes = lignes;
        }

        public EbpLigneChallenge getItem(int position) {
            return lignes.get(position);
        }

        public int getCount() {
            return lignes.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            if (convertView == null) {    // Check if an existing view is being reused, otherwise inflate the view
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.ligne_facture, parent, false);
            }
            // Lookup view for data population
            TextView nom = convertView.findViewById(R.id.nom_contrat);
            TextView info = convertView.findViewById(R.id.info_contrat);


            EbpLigneChallenge ligne = getItem(position);

            nom.setText(ligne.getEntete());
            info.setText(ligne.getDetail());


            return convertView;// Return the completed view to render on screen
        }

    }
}
