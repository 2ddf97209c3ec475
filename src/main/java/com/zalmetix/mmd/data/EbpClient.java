/*
 * Models a client from the commercial-management data, kept in the shared static list ebpClients
 * that Contrat also searches by code. Each client formats its outstanding amount, a lateness
 * colour and its address for display, matches a search pattern across its fields, and saves edited
 * mail and phone in the background. AdapterClient shows clients in rows, filters them through
 * match, and opens ActivityClient for the tapped client by handing it over through a static field.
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

import com.zalmetix.mmd.ActivityClient;
import com.zalmetix.mmd.ActivityListClients;
import com.zalmetix.mmd.ActivityMMD;
import com.zalmetix.mmd.Config;
import com.zalmetix.mmd.R;

import java.util.ArrayList;
import java.util.List;

public class EbpClient {
    public static ArrayList<EbpClient> ebpClients = new ArrayList<>();
    public String code, name, addr1, addr2, codePostal, ville;
    public String mail, tel, rep;
    public float encours, retard;

    public EbpClient(String code, String name, String addr1, String addr2, String codePostal, String ville, String mail, String tel, float encours, float retard, String rep) {
        this.code = code;
        this.name = name;
        this.addr1 = addr1;
        this.addr2 = addr2;
        this.codePostal = codePostal;
        this.ville = ville;
        this.mail = mail;
        this.tel = tel;
        this.encours = encours;
        this.retard = retard;
        this.rep = rep;
    }

    public String getInfo() {
        // Shows encours with two decimals, then the rep followed by " / " only when Config.user is
        // "%", then postcode and town.
        return String.format("Encours : %.2f€\n%s%s %s", encours, Config.user.equals("%") ? rep+" / ":"", codePostal, ville);
    }

    /**
     * Red when retard exceeds 300, orange when it is above 0 and up to 300, black at 0 or below.
     * Example: a retard of 50 gives orange.
     */
    public int getColor() {
        if (retard > 300) return Color.RED;
        if (retard > 0) return Color.rgb(255, 128, 0);
        return Color.BLACK;
    }

    public String toString() {
        // The ", " separator is added only when addr2 is non-empty, so an empty addr2 leaves addr1
        // alone on the first line.
        return String.format("%s%s%s\n%s %s", addr1, addr2.isEmpty() ? "" : ", ", addr2, codePostal, ville);
    }

    public boolean match(String pattern) {    // match toute part d'une chaine
        if (pattern == null || pattern.isEmpty()) return true;
        return (code + name + addr1 + addr2 + codePostal + ville + rep).toUpperCase().contains(pattern.toUpperCase());
    }

    /**
     * Does nothing when both values equal the current ones. Otherwise it updates the fields at
     * once and runs SQLEBP.updateContact on a new thread, so the call returns before the update
     * finishes and any failure there does not reach the caller.
     */
    public void save(String mail, String tel) {
        if(this.mail.equals(mail) && this.tel.equals(tel)) return;
        this.mail = mail;
        this.tel = tel;
        new Thread(()->SQLEBP.updateContact(this)).start();
    }

    /**
     * Looks up the code ignoring case. When no client matches, it returns the code itself, so an
     * unknown code is shown as it is.
     */
    public static String getNomClient(String code) {
        for (EbpClient client : EbpClient.ebpClients) {
            if (client.code.equalsIgnoreCase(code)) return client.name;
        }
        return code;
    }

    /**
     * Keeps the full list and a filtered view of it. getItem and getCount read the filtered view,
     * which starts as the same list object.
     */
    public static class AdapterClient extends ArrayAdapter<EbpClient> {

        List<EbpClient> clients;
        List<EbpClient> clientsFiltres;

        public AdapterClient(ActivityListClients context, List<EbpClient> clients) {
            super(context, 0, clients);
            this.clients = clients;
            clientsFiltres = clients;
        }

        public EbpClient getItem(int position) {
            return clientsFiltres.get(position);
        }

        public int getCount() {
            return clientsFiltres.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            if (convertView == null) {    // Check if an existing view is being reused, otherwise inflate the view
                // Client rows reuse the contract row layout and its view ids.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.ligne_contrat, parent, false);
            }
            // Lookup view for data population
            TextView nom = convertView.findViewById(R.id.nom_contrat);
            TextView info = convertView.findViewById(R.id.info_contrat);
            Button open = convertView.findViewById(R.id.open_contrat);
            final EbpClient client = getItem(position);

            // A positive retard adds a second line under the name that shows the late amount.
            if (client.retard > 0) nom.setText(String.format("%s%nRetard : %.2f€", client.name, client.retard));
            else nom.setText(client.name);
            nom.setTextColor(client.getColor());
            info.setText(client.getInfo());
            open.setOnClickListener(v -> {
                // ActivityClient reads the client from its static field, so the field is assigned
                // before the activity is started.
                ActivityClient.client = client;
                ActivityMMD.current.startActivity(new Intent(ActivityMMD.current, ActivityClient.class));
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
                    clientsFiltres = (List) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // A null or empty constraint restores the full list object. Otherwise each
                    // client accepted by match is kept, in list order.
                    if (constraint != null && constraint.length() != 0) {
                        List<EbpClient> resultatFiltre = new ArrayList<>();
                        String pattern = constraint.toString().toUpperCase();

                        for (EbpClient client : clients) {
                            if (client.match(pattern)) resultatFiltre.add(client);
                        }
                        results.count = resultatFiltre.size();
                        results.values = resultatFiltre;
                    } else {
                        results.count = clients.size();
                        results.values = clients;
                    }
                    return results;
                }

            };
        }
    }
}
