/*
 * Shows one contract, set beforehand in the static contrat, and lets the user request probes for
 * it. onCreate fills the name, address and a spinner of Sonde.sondes at once, then a worker thread
 * fetches stock, requests, stock moves and credit moves through SQL and hands the four texts to
 * the UI thread. ddeSonde saves a request on a worker thread and rebuilds the screen on success.
 */
package com.zalmetix.mmd;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalmetix.mmd.data.Contrat;
import com.zalmetix.mmd.data.SQL;
import com.zalmetix.mmd.data.Sonde;
import com.zalmetix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ActivityContrat extends ActivityMMD {

    /**
     * Must be set before the screen starts; onCreate and ddeSonde both read it.
     */
    public static Contrat contrat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contrat);

        ((TextView) findViewById(R.id.titre)).setText(contrat.name);
        ((TextView) findViewById(R.id.adresse)).setText(contrat.getAdresse());

        // Built in the order of Sonde.sondes, so a spinner position is also an index into that
        // list, which ddeSonde relies on.
        List<String> sondes = new ArrayList<>();
        for (Sonde sonde : Sonde.sondes) sondes.add(sonde.getInfo());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, sondes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner) findViewById(R.id.sonde)).setAdapter(adapter);

        new Thread(() -> {
            StringBuilder stock = new StringBuilder("Stock :");
            // Each stock row becomes its own line: a quantity of 5 is padded to three characters,
            // then two spaces and the reference follow.
            for (SQL.Stock s : SQL.getStockContrat(contrat))
                stock.append(String.format("%n%3d  %s", s.stock, s.refSonde));
            StringBuilder demandes = new StringBuilder("Demandes :");
            for (SQL.Demande d : SQL.getDdeContrat(contrat))
                demandes.append(String.format("%n%s %3d %s %s%s", Utils.frenchDateFormat.format(d.date), d.qte,
                        d.sonde == null ? "sonde ???" : d.sonde.name, d.libelle, d.poste ? " (poste)" : ""));
            String mvts = "Mouvements de stock :" + lignes(SQL.getMvtContrat(contrat));
            String credits = "Mouvements de crédit :" + lignes(SQL.getCreditContrat(contrat));
            runOnUiThread(() -> {
                ((TextView) findViewById(R.id.stock)).setText(stock);
                ((TextView) findViewById(R.id.demandes)).setText(demandes);
                ((TextView) findViewById(R.id.mvts)).setText(mvts);
                ((TextView) findViewById(R.id.credits)).setText(credits);
            });
        }).start();
    }

    /**
     * Puts each element's toString on a new line, each preceded by the line separator; an empty
     * list gives an empty string, so the heading then stands alone.
     */
    private static String lignes(List<?> liste) {
        StringBuilder res = new StringBuilder();
        for (Object o : liste) res.append(String.format("%n%s", o));
        return res.toString();
    }

    public void ddeSonde(View view) {
        int position = ((Spinner) findViewById(R.id.sonde)).getSelectedItemPosition();
        String qte = readEditText(R.id.qte);
        // A spinner with nothing selected gives a negative position.
        if (position < 0 || qte.isEmpty()) {
            Utils.smallAlerte("Choisissez une sonde et une quantité");
            return;
        }
        Sonde sonde = Sonde.sondes.get(position);
        String libelle = readEditText(R.id.libelle);
        boolean poste = ((CheckBox) findViewById(R.id.poste)).isChecked();

        new Thread(() -> {
            if (SQL.ddeSonde(contrat, sonde, Integer.parseInt(qte), libelle, poste)) {
                Utils.smallAlerte("Demande enregistrée");
                // recreate runs onCreate again, which reloads the lists with the new request.
                runOnUiThread(this::recreate);
            } else {
                Utils.smallAlerte("La demande n'a pas été enregistrée");
            }
        }).start();
    }
}
