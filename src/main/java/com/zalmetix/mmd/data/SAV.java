/*
 * Holds one SAV record loaded from the SAV table and the list adapter that shows these records.
 * Each record turns its stored state code into a label through two parallel static lists, builds
 * its row title and info text, and picks a title colour from how many days have passed since its
 * last modification. AdapterSAV keeps the full list and a filtered view of it. Its Filter reads a
 * leading flag character that says whether records with state 4 stay visible, then runs a
 * case-insensitive text match on each record. Tapping a row's button puts the record in a static
 * field of ActivitySAV and then opens that activity.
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

import com.zalmetix.mmd.ActivityListSAV;
import com.zalmetix.mmd.ActivityMMD;
import com.zalmetix.mmd.ActivitySAV;
import com.zalmetix.mmd.Config;
import com.zalmetix.mmd.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class SAV {
    public int cle;
    public Date creation;
    public String codeClt;
    public String rep;
    public int etat;
    public Date modification;
    public String fournisseur;
    public String produit;
    public String numSerie;
    public String nomContact;
    public String telContact;
    public String mailContact;

    /**
     * etats and etatsVal are parallel lists: the label at position i names the stored etat value
     * found at position i of etatsVal. For example, etat 3 sits at position 5 and so reads
     * "Traité", and etat 4 sits at position 6 and reads "Terminé". The screen order therefore
     * differs from the numeric order.
     */
    public static ArrayList<String> etats = new ArrayList<>(Arrays.asList("Nouveau", "Attente fournisseur", "Manque info", "Attente Acceptation Client", "Réparation en cours", "Traité", "Terminé"));
    public static ArrayList<Integer> etatsVal = new ArrayList<>(Arrays.asList(0,1,2,5,6,3,4));

    public SAV(int cle, Date creation, String codeClt, String rep, int etat, Date modification, String fournisseur, String produit, String numSerie, String nomContact, String telContact, String mailContact) {
        this.cle = cle;
        this.creation = creation;
        this.codeClt = codeClt;
        this.rep = rep;
        this.etat = etat;
        this.modification = modification;
        this.fournisseur = fournisseur;
        this.produit = produit;
        this.numSerie = numSerie;
        this.nomContact = nomContact;
        this.telContact = telContact;
        this.mailContact = mailContact;
    }

    /**
     * An empty or null filter keeps every record. Otherwise the client name, cle, rep,
     * fournisseur, produit and numSerie are joined with no separator and searched ignoring case,
     * so a filter can match text that runs across two adjacent fields.
     */
    public boolean match(String filtre){
        if (filtre == null || filtre.isEmpty()) return true;
        String check = EbpClient.getNomClient(codeClt) + cle + rep + fournisseur + produit + numSerie;
        return check.toUpperCase().contains(filtre.toUpperCase());
    }

    /**
     * When Config.user is "%", which getSavs uses to match every rep, the rep is added in
     * parentheses. For example, cle 12 gives "12 (rep) : client name", and with any other user it
     * gives "12 : client name".
     */
    public String getTitle() {
        return String.format("%d %s: %s", cle, Config.user.equals("%") ? "(" + rep + ") " : "", EbpClient.getNomClient(codeClt));
    }

    public String getInfo() {
        return String.format("%s (%s)%n%s", produit, fournisseur, nameOfEtat());
    }

    /**
     * Whole days since the last modification, from truncating integer division: more than 60 days
     * gives red, 16 to 60 gives orange, and anything less gives black. For example, 20 days gives
     * orange.
     */
    public int getColor() {
        long delais = (System.currentTimeMillis()-modification.getTime())/1000/24/3600;
        if (delais > 60) return Color.RED;
        if (delais > 15) return Color.rgb(255,128,0);
        return Color.BLACK;
    }

    /**
     * An etat that is missing from etatsVal gives index -1, so get throws, and the record shows
     * "???" instead.
     */
    public String nameOfEtat(){
        try {
            return etats.get(getPosEtat());
        }
        catch (Exception ignore) {
            return "???";
        }
    }

    public int getPosEtat(){
        return etatsVal.indexOf(etat);
    }
    /**
     * Both lists start as the same list object. getItem and getCount read only savsFiltres, so the
     * rows shown are always those from the most recent filtering.
     */
    public static class AdapterSAV extends ArrayAdapter<SAV> {
        List<SAV> savs; // la liste complete des SAV ainsi qu'elle est envoyée à l'objet
        List<SAV> savsFiltres; // la liste filtrée

        public AdapterSAV(ActivityListSAV context, List<SAV> savs) {
            super(context, 0 , savs);
            this.savs = savs;
            this.savsFiltres = savs;
        }

        @Override
        public SAV getItem(int position) {
            return savsFiltres.get(position);
        }

        @Override
        public int getCount() {
            return savsFiltres.size();
        }

        /**
         * Reuses convertView when Android passes one and inflates ligne_contrat only when it does
         * not, then fills every field again because a reused row still holds an earlier record's
         * text and colour.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (null == view) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.ligne_contrat, parent, false);
            }

            TextView nom = view.findViewById(R.id.nom_contrat);
            TextView info = view.findViewById(R.id.info_contrat);
            Button open = view.findViewById(R.id.open_contrat);

            SAV sav = getItem(position);

            nom.setText(sav.getTitle());
            nom.setTextColor(sav.getColor());

            info.setText(sav.getInfo());

            // ActivitySAV.sav is how the record reaches the new screen, so it has to be set before
            // the activity starts.
            open.setOnClickListener(v -> {
                ActivitySAV.sav = sav;
                ActivityMMD.current.startActivity(new Intent(ActivityMMD.current, ActivitySAV.class));
            });

            return view;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                // Android runs this on the UI thread after performFiltering finishes, so swapping
                // the list and notifying the adapter happens safely alongside drawing.
                @Override
                protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                    // met a jour la liste des lignes sur base des resultats
                    savsFiltres = (List<SAV>) results.values;
                    notifyDataSetChanged();

                }

                // An empty constraint restores the full list, including state 4. A constraint such
                // as "1abc" shows every state and searches for "ABC". "0abc" hides state 4 and
                // searches for "ABC". A lone "0" leaves an empty search text that matches
                // everything but still hides state 4.
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // retourne les resultats des filtres appliques sur base des criteres entres
                    FilterResults results = new FilterResults();

                    /** Si le critere est vide ou null, on ajoute tous les elements
                     * sinon on parcourt la liste des elements et si il matche le critere,
                     * on l'ajoute a la liste des resultats filtres.
                     * Le premier caractere du critere ('1') indique s'il faut aussi voir les SAV termines.
                     */
                    if (constraint == null || constraint.length() == 0) {
                        results.count = savs.size();
                        results.values = savs;
                    } else  {
                        List<SAV> resultatFiltre= new ArrayList<>();

                        String filtre = constraint.toString().toUpperCase();
                        boolean voirTout = false;
                        if (filtre.charAt(0) == '1') {
                            voirTout = true;
                        }
                        filtre = filtre.substring(1);

                        for (SAV sav : savs) {
                            if (sav.match(filtre)) {
                                if (voirTout || sav.etat != 4){
                                    resultatFiltre.add(sav);
                                }
                            }
                        }

                        results.count = resultatFiltre.size();
                        results.values = resultatFiltre;
                    }

                    return results;
                }
            };
        }
    }

}
