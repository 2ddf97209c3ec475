/*
 * Models a contract that is kept in the shared static list contrats and shown in a filterable
 * list. At construction each contract derives its rep from the salespeople in Commercial or,
 * failing that, from the clients in EbpClient, so both lists must be filled before contracts are
 * built. Display helpers format text, a colour based on age, and addresses looked up by client
 * code. AdapterContrat binds these to rows, filters them through match, and opens ActivityContrat
 * for the tapped contract by handing it over through a static field.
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

import com.zalmetix.mmd.ActivityContrat;
import com.zalmetix.mmd.ActivityListContrats;
import com.zalmetix.mmd.ActivityMMD;
import com.zalmetix.mmd.Config;
import com.zalmetix.mmd.R;
import com.zalmetix.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Contrat {
    public static ArrayList<Contrat> contrats = new ArrayList<>();
    public String ref, name, codeMdt, codeClt, rep;
    public double credit, remu1, remu2;
    public Double PUSonde;
    public int stock;
    /**
     * A null cloture means the contract is open, and isFerme tests exactly that.
     */
    public Date modification, cloture = null;

    public Contrat(String ref, String name, String codeMdt, String codeClt, double credit, double remu1, double remu2, Double PUSonde, Date modification, Date cloture, int stock) {
        this.ref = ref;
        this.name = name;
        this.codeMdt = codeMdt;
        this.codeClt = codeClt;
        this.credit = credit;
        this.remu1 = remu1;
        this.remu2 = remu2;
        this.PUSonde = PUSonde;
        this.modification = modification;
        this.cloture = cloture;
        this.stock = stock;

        // rep is computed once, from the lists as they stand at this moment; later changes to
        // Commercial.commerciaux or EbpClient.ebpClients are not reflected unless setRep is called
        // again.
        setRep();
    }

    /**
     * Searches by ref in list order. A null or empty ref returns null without any alert, while an
     * unknown ref calls Utils.smallAlerte with that ref before returning null.
     */
    static Contrat getContratByRef(String ref) {
        if (ref == null || ref.isEmpty()) return null;
        for (Contrat c : contrats) {
            if (c.ref.equals(ref)) return c;
        }
        Utils.smallAlerte("contrat inconnu : " + ref);
        return null;
    }

    /**
     * Resolves rep in priority order: codeMdt itself when it is a salesperson's initials, else the
     * rep of the client whose code equals codeMdt, else the rep of the client whose code equals
     * codeClt, else "Direct". Example: if codeMdt is neither initials nor a client code, and
     * codeClt matches a client whose rep is "AB", rep becomes "AB".
     */
    public void setRep() {
        if (Commercial.isRep(codeMdt)) {
            rep = codeMdt;
            return;
        }
        for (EbpClient client : EbpClient.ebpClients) {
            if (client.code.equals(codeMdt)) {
                rep = client.rep;
                return;
            }
        }
        for (EbpClient client : EbpClient.ebpClients) {
            if (client.code.equals(codeClt)) {
                rep = client.rep;
                return;
            }
        }
        rep = "Direct";
    }

    public boolean equals(Contrat contrat) {
        if (contrat == null) return false;
        return ref.equals(contrat.ref);
    }

    public boolean isFerme() {
        return cloture != null;
    }

    public boolean match(String pattern) {    // match toute part d'une chaine
        if (pattern == null || pattern.isEmpty()) return true;
        // Fields are joined without separators, so a pattern can also match across the boundary of
        // two fields, and a null field contributes the text "null".
        return (ref + name + codeMdt + codeClt + rep).toUpperCase().contains(pattern.toUpperCase());
    }

    public String getInfo() {
        // The rep column appears only when Config.user is "%". Stock is padded to width 2, and
        // credit to width 6 with two decimals.
        return String.format("%s%2d sondes %6.2f€  %s", Config.user.equals("%") ? rep + "  " : "", stock, credit, Utils.frenchDateFormat.format(modification));
    }

    public int getColor() {
        // Age in whole days since modification, from milliseconds divided by 1000, 24 and 3600.
        // Example: 200 days gives orange, 400 days gives red, and 180 days or fewer gives black.
        long delta = (System.currentTimeMillis() - modification.getTime()) / 1000 / 24 / 3600;
        if (delta > 365) return Color.RED;
        if (delta > 180) return Color.rgb(255, 128, 0);
        return Color.BLACK;
    }

    public String getAdresse() {
        for (EbpClient ec : EbpClient.ebpClients) {
            if (ec.code.equals(codeClt)) {
                // Lists the name, the first address line, the second line only when addr2 is not
                // empty, then postcode and town. The first client whose code equals codeClt wins.
                return String.format("%s%n%s%s%n%s %s", ec.name, ec.addr1, ec.addr2.isEmpty() ? "" : "\n" + ec.addr2, ec.codePostal, ec.ville);
            }
        }
        return "Pas de correspondance avec la gestion commerciale";
    }

    public String getSmallAdresse() {
        for (EbpClient ec : EbpClient.ebpClients) {
            if (ec.code.equals(codeClt)) {
                return String.format("%s%s%n%s %s", ec.addr1, ec.addr2.isEmpty() ? "" : ", " + ec.addr2, ec.codePostal, ec.ville);
            }
        }
        return "addr inconnue";
    }

    /**
     * Keeps the full list and a filtered view of it. getItem and getCount read the filtered view,
     * which starts as the same list object and is replaced by each filter pass.
     */
    public static class AdapterContrat extends ArrayAdapter<Contrat> {

        List<Contrat> contrats;
        List<Contrat> contratsFiltres;

        public AdapterContrat(ActivityListContrats context, List<Contrat> contrats) {
            super(context, 0, contrats);
            this.contrats = contrats;
            contratsFiltres = contrats;
        }

        public Contrat getItem(int position) {
            return contratsFiltres.get(position);
        }

        public int getCount() {
            return contratsFiltres.size();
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
            final Contrat contrat = getItem(position);

            nom.setText(contrat.name);
            nom.setTextColor(contrat.getColor());
            info.setText(contrat.getInfo());
            // ActivityContrat reads the contract from its static field, so the field is assigned
            // before the activity is started from ActivityMMD.current.
            open.setOnClickListener(v -> {
                ActivityContrat.contrat = contrat;
                ActivityMMD.current.startActivity(new Intent(ActivityMMD.current, ActivityContrat.class));
            });

            return convertView;// Return the completed view to render on screen
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread after performFiltering. Swapping the view and then
                    // notifying makes the list redraw its rows from the new list.
                    contratsFiltres = (List) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // A null or empty constraint restores the full list object itself, not a copy.
                    // Otherwise each contract that match accepts for the upper-cased pattern is
                    // kept, in list order.
                    if (constraint != null && constraint.length() != 0) {
                        List<Contrat> resultatFiltre = new ArrayList<>();
                        String pattern = constraint.toString().toUpperCase();

                        for (Contrat contrat : contrats) {
                            if (contrat.match(pattern)) resultatFiltre.add(contrat);
                        }
                        results.count = resultatFiltre.size();
                        results.values = resultatFiltre;
                    } else {
                        results.count = contrats.size();
                        results.values = contrats;
                    }
                    return results;
                }

            };
        }
    }
}
