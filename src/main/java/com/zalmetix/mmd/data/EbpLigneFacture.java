/*
 * Represents one line of an invoice, with quantity, article code, description, unit price,
 * discount and total, and shows the lines of an invoice in a read-only list. AdapterLigneFacture
 * fills the ligne_facture layout of each row from getEntete and getDetail.
 */
package com.zalmetix.mmd.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalmetix.mmd.ActivityDetailFacture;
import com.zalmetix.mmd.R;

import java.util.List;

public class EbpLigneFacture {
    public int qte;
    public String codart, descr;
    public float PU, remise, total;

    public EbpLigneFacture(int qte, String codart, String descr, float PU, float remise, float total) {
        this.qte = qte;
        this.codart = codart;
        this.descr = descr;
        this.PU = PU;
        this.remise = remise;
        this.total = total;
    }

    public String getEntete() {
        // A zero quantity marks a text-only line, which shows its description alone, without the
        // quantity or code.
        return qte==0 ? descr : String.format("%d   %s %s", qte, codart, descr);
    }

    public String getDetail() {
        // Narrows by thresholds. Zero quantity gives no text. A unit price under 0.1 in absolute
        // value gives the total only. A discount under 0.1 gives the total and unit price.
        // Otherwise all three are shown, with the discount to one decimal and a percent sign.
        // Example: qte 2, PU 10 and remise 5 show the total, PU and rem 5.0%.
        if(qte==0) return "";
        if (Math.abs(PU) < 0.1) return String.format("%.2f€", total);
        if (Math.abs(remise) < 0.1) return String.format("%.2f€\n    PU : %.2f€", total, PU);
        return String.format("%.2f€\n    PU : %.2f€, rem %.1f%%", total, PU, remise);
    }

    public static class AdapterLigneFacture extends ArrayAdapter<EbpLigneFacture> {

        /**
         * getItem and getCount read this list directly, with no filtered view.
         */
        List<EbpLigneFacture> lignes;

        public AdapterLigneFacture(ActivityDetailFacture context, List<EbpLigneFacture> lignes) {
            super(context, 0, lignes);
            this.lignes = lignes;
        }

        public EbpLigneFacture getItem(int position) {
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


            EbpLigneFacture ligne = getItem(position);

            nom.setText(ligne.getEntete());
            info.setText(ligne.getDetail());


            return convertView;// Return the completed view to render on screen
        }

    }
}
