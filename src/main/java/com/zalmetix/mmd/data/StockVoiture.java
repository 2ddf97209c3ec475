/*
 * Holds one nonzero stock row of a vehicle storehouse, and its nested adapter shows these rows in
 * a list using the ligne_contrat layout.
 */
package com.zalmetix.mmd.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalmetix.mmd.ActivityStockVoiture;
import com.zalmetix.mmd.Config;
import com.zalmetix.mmd.R;

import java.util.List;

public class StockVoiture {
    public String stock;
    public String ref;
    public String nom;
    public int qte;

    public StockVoiture(String stock, String ref, String nom, int qte) {
        this.stock = stock;
        this.ref = ref;
        this.nom = nom;
        this.qte = qte;
    }

    /**
     * When Config.user is "%", every storehouse is listed, so the first two characters of the
     * storehouse caption and two spaces are prefixed. Example: stock "AB voiture", ref "X1", qte 4
     * gives "AB  X1 : 4", otherwise "X1 : 4". The caption must have at least two characters.
     */
    String getEntete() {
        return String.format("%s%s : %d", Config.user.equals("%") ? stock.substring(0,2) + "  " : "",  ref, qte);
    }

    public static class AdapterStockVoiture extends ArrayAdapter<StockVoiture> {

        /**
         * The same list is handed to the superclass; getItem and getCount read it directly.
         */
        List<StockVoiture> stockVoitures;

        public AdapterStockVoiture(ActivityStockVoiture context, List<StockVoiture> stockVoitures) {
            super(context, 0, stockVoitures);
            this.stockVoitures = stockVoitures;
        }

        @Override
        public StockVoiture getItem(int position) {
            return stockVoitures.get(position);
        }

        @Override
        public int getCount() {
            return stockVoitures.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused; inflation happens only when none is offered, with
            // attachToRoot false because the list attaches it.
            if(convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.ligne_contrat, parent,false);
            }

            TextView nom = convertView.findViewById(R.id.nom_contrat);
            TextView info = convertView.findViewById(R.id.info_contrat);

            StockVoiture stockVoiture = getItem(position);

            // The header goes into the contract-name field and the item name into the info field.
            nom.setText(stockVoiture.getEntete());
            info.setText(stockVoiture.nom);

            return convertView;
        }
    }
}
