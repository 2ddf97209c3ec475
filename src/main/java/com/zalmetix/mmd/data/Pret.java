/*
 * Models a loan of a product to a client, identified by cle, dated at creation and closed once
 * retour is set, and shows loans in a filterable list. A loan is either built blank for a new
 * entry or filled from a database row. Its display helpers give a title, an info line and a colour
 * based on age. AdapterPret binds these to rows, opens ActivityPret for the tapped loan through a
 * static field, and filters with a leading flag character that chooses between open loans only and
 * all loans.
 */
package com.zalmetix.mmd.data;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.TextView;

import com.zalmetix.mmd.ActivityListPrets;
import com.zalmetix.mmd.ActivityMMD;
import com.zalmetix.mmd.ActivityPret;
import com.zalmetix.mmd.Config;
import com.zalmetix.mmd.R;
import com.zalmetix.utils.Utils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class Pret {
    public int cle;
    public Date creation;
    /**
     * These string fields start empty so a blank loan shows and matches without null text; rep has
     * no default.
     */
    public String client = "", produit = "", commentaire = "", rep;
    public Date retour;


    /**
     * Leaves every field at its default, so creation stays null and getTitle shows "NOUVEAU".
     */
    public Pret() {
    }        //creation d'un pret vierge

    /**
     * A null comment reads as empty. Any other exception, including another null column before
     * trim, is logged and stops filling. Fields already read keep their values, the rest keep their
     * defaults, and rep stays null.
     */
    public Pret(ResultSet rs) { //creation d'un pret à partir du resultset (select *)
        try {
            cle = rs.getInt("CLE");
            creation = rs.getDate("CREATION");
            rep = rs.getString("COM").trim();
            client = rs.getString("CLIENT").trim();
            produit = rs.getString("PRODUIT").trim();
            commentaire = Objects.toString(rs.getString("COMMENTAIRE"), "").trim();
            retour = rs.getDate("RETOUR");

        } catch (Exception e) {
            Utils.debugException(e);
        }
    }

    public boolean match(String pattern) {    // match toute part d'une chaine
        if (pattern == null || pattern.isEmpty()) return true;
        // cle becomes decimal text, so a pattern of digits can find a loan by its number. Fields
        // are joined without separators, so a pattern can also match across two fields.
        return (cle + rep + client + produit + commentaire).toUpperCase().contains(pattern.toUpperCase());
    }


    public String getTitle() {
        if (creation == null) return "NOUVEAU";
        // A loan with a creation date shows its number, then the rep in parentheses only when
        // Config.user is "%", then the client.
        return String.format("%d %s: %s", cle, Config.user.equals("%") ? "(" + rep + ") " : "", client);
    }

    public String getInfo() {
        return String.format("%s : %s", Utils.frenchDateFormat.format(creation), produit);
    }

    public int getColor() {
        if (retour != null) return Color.GRAY;
        // A returned loan is grey whatever its age. Open loans are coloured by whole days since
        // creation: over 60 is red, over 15 up to 60 is orange, otherwise black. Example: 20 days
        // gives orange.
        long delta = (System.currentTimeMillis() - creation.getTime()) / 1000 / 24 / 3600;
        if (delta > 60) return Color.RED;
        if (delta > 15) return Color.rgb(255, 128, 0);
        return Color.BLACK;
    }

    /**
     * Keeps the full list and a filtered view of it. getItem and getCount read the filtered view,
     * which starts as the same list object.
     */
    public static class AdapterPret extends ArrayAdapter<Pret> {

        List<Pret> prets;
        List<Pret> pretsFiltres;

        public AdapterPret(ActivityListPrets context, List<Pret> prets) {
            super(context, 0, prets);
            this.prets = prets;
            pretsFiltres = prets;
        }

        public Pret getItem(int position) {
            return pretsFiltres.get(position);
        }

        public int getCount() {
            return pretsFiltres.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            if (convertView == null) {    // Check if an existing view is being reused, otherwise inflate the view
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.ligne_contrat, parent, false);
            }
            // Lookup view for data population
            TextView nom = convertView.findViewById(R.id.nom_contrat);
            TextView info = convertView.findViewById(R.id.info_contrat);
            Button open = convertView.findViewById(R.id.open_contrat);
            final Pret pret = getItem(position);

            nom.setText(pret.getTitle());
            nom.setTextColor(pret.getColor());
            info.setText(pret.getInfo());
            open.setOnClickListener(v -> {
                // ActivityPret reads the loan from its static field, so the field is assigned
                // before the activity is started.
                ActivityPret.pret = pret;
                ActivityMMD.current.startActivity(new Intent(ActivityMMD.current, ActivityPret.class));
            });

            return convertView;// Return the completed view to render on screen
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread after performFiltering and replaces the view that
                    // getItem and getCount read.
                    pretsFiltres = (List) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    if (constraint != null && constraint.length() != 0) {
                        List<Pret> resultatFiltre = new ArrayList<>();
                        String pattern = constraint.toString().toUpperCase();

                        // The first character of a non-empty constraint is a flag and is always
                        // removed before matching. A '1' also keeps returned loans, while any
                        // other character keeps only loans whose retour is null. Example: "1DUP"
                        // searches DUP among all loans, "0DUP" among open loans only.
                        boolean voirTout = false; // un premier caractere '1' affiche tous les prets
                        if (pattern.charAt(0) == '1') voirTout = true;
                        // A one-character constraint leaves an empty pattern, which match accepts
                        // for every loan.
                        pattern = pattern.substring(1);

                        for (Pret pret : prets) {
                            if (!pret.match(pattern)) continue;
                            if (voirTout || pret.retour == null) resultatFiltre.add(pret);
                        }
                        results.count = resultatFiltre.size();
                        results.values = resultatFiltre;
                    } else {
                        // A null or empty constraint shows every loan, returned ones included,
                        // unlike a flag other than '1'.
                        results.count = prets.size();
                        results.values = prets;
                    }
                    return results;
                }

            };
        }
    }
}
