/*
 * Shows one client, taken from the static field client, and its invoices. onCreate fills the
 * overdue block, name and editable contact fields. A background thread then loads the invoices,
 * sums TTC for the current year and the two before it, and fills a list whose clicks open
 * ActivityDetailFacture. The contact fields are written back through client.save on pause and
 * before sendRelance. sendRelance builds an email intent that lists the unpaid invoices.
 */
package com.zalmetix.mmd;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmetix.mmd.data.EbpClient;
import com.zalmetix.mmd.data.EbpFacture;
import com.zalmetix.mmd.data.SQLEBP;
import com.zalmetix.utils.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;

public class ActivityClient extends ActivityMMD {

    /**
     * Must be set before this activity starts, because onCreate dereferences it at once.
     */
    public static EbpClient client;
    /**
     * Written by the loader thread and read on the UI thread by sendRelance. It is null until
     * loading finishes.
     */
    volatile ArrayList<EbpFacture> factures;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client);

        TextView tv = findViewById(R.id.titre);

        // The overdue block is hidden when both retard and encours are zero or negative.
        if (client.retard > 0 || client.encours > 0) {
            TextView retard = findViewById(R.id.retard);
            // A width of 1 means no padding in practice.
            retard.setText(String.format("Encours : %s%nRetard : %s", stringOfDouble(client.encours, 1), stringOfDouble(client.retard, 1)));
        } else {
            findViewById(R.id.linear_retard).setVisibility(View.GONE);
        }

        tv.setText(client.name);

        TextView mail = findViewById(R.id.mailcontact);
        mail.setText(client.mail);
        TextView tel = findViewById(R.id.telcontact);
        tel.setText(client.tel);

        new Thread(() -> {
            factures = SQLEBP.getListFactures(client.code);
            double creditnow = 0, creditprev = 0, creditprev2 = 0;
            // Date.getYear returns the year minus 1900, so 2024 gives 124. The format adds 1900,
            // 1899 and 1898 to label now, now-1 and now-2 as calendar years.
            int now = new Date().getYear();
            // Each invoice falls into at most one of the three buckets. Invoices older than two
            // years are not counted.
            for (EbpFacture facture : factures) {
                if (facture.date.getYear() == now)
                    creditnow += facture.ttc;
                if (facture.date.getYear() == now - 1)
                    creditprev += facture.ttc;
                if (facture.date.getYear() == now - 2)
                    creditprev2 += facture.ttc;
            }
            // A width of 9 pads amounts on the left. For example, 1234.5 formats as "1 234.50" (8
            // characters) in a locale using '.', and gains one leading space.
            String descStr = String.format("%s\n\n%d : %s € TTC\n%d : %s € TTC\n%d : %s € TTC",
                    client.toString(),
                    now + 1900, stringOfDouble(creditnow, 9), now + 1899, stringOfDouble(creditprev, 9), now + 1898, stringOfDouble(creditprev2, 9));

            runOnUiThread(() -> {
                TextView desc = findViewById(R.id.desc);
                desc.setText(descStr);

                // ArrayAdapter shows each EbpFacture through its toString.
                ArrayAdapter<EbpFacture> adapter = new ArrayAdapter<>(ActivityMMD.current,
                        R.layout.text_list_item, factures);
                ListView liste = findViewById(R.id.liste_factures);
                liste.setAdapter(adapter);
                liste.setOnItemClickListener((p, v, pos, id) -> {
                    // The chosen invoice is handed to the detail screen through its static field
                    // before the activity starts.
                    ActivityDetailFacture.facture = factures.get(pos);
                    startActivity(new Intent(this, ActivityDetailFacture.class));
                });
            });
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Edits to mail and phone are saved every time the screen leaves the foreground.
        save(null);
    }

    /**
     * Always formats with two decimals, a space as grouping separator and the locale's decimal
     * separator, then right-aligns in size characters. size must be at least 1 for the format
     * string to be valid.
     */
    public static String stringOfDouble(double montant, int size) {
        // The cast requires the default locale's NumberFormat to be a DecimalFormat.
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance();
        // getDecimalFormatSymbols returns a copy, so the changed symbols take effect only once
        // they are set back.
        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();

        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);
        symbols.setGroupingSeparator(' ');
        formatter.setDecimalFormatSymbols(symbols);

        return String.format("%"+size+"s", formatter.format(montant));
    }

    public void createSAV(View view) {
        startActivity(new Intent(this, ActivitySAVCreate.class));
    }
    
    public void save(View view) {
        TextView mail = findViewById(R.id.mailcontact);
        TextView tel = findViewById(R.id.telcontact);
        client.save(mail.getText().toString(), tel.getText().toString());
    }

    public void sendRelance(View view) {
        // Contact fields are saved first, even when the reminder is then refused.
        save(null);
        if (client.mail.isEmpty()) {
            Utils.smallAlerte("Relance impossible : pas de mail renseigné");
            return;
        }
        // Invoices are still loading while the background thread has not assigned factures.
        if (factures == null) {
            Utils.smallAlerte("Relance impossible : factures en cours de chargement");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");

        // The recipient is read from the on-screen field, not from client.mail.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {readEditText(R.id.mailcontact)});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Rappel pour retard de paiement - Action nécessaire");
        // The total in the message is client.encours, not a sum of the invoices listed below it.
        String contenu = String.format("Bonjour,%n%nNous constatons que certaines factures n'ont pas été payées, pour un montant total de %.02f€%n%nMerci de procéder au paiement dès que possible.%nSi nécessaire, vous pouvez télécharger notre RIB : https://company-site.example/RIB_MMD.pdf %n%nBien cordialement,%n%nDétail des factures non payées :%n", client.encours);
        for (EbpFacture facture : factures) {
            // Only invoices with type 2 and a positive unpaid amount are listed. Each adds one
            // line with its number, French-format date and unpaid amount.
            if (facture.nonregle > 0 && facture.type == 2)
                contenu = String.format("%sFacture %s du %s : %.2f€%n", contenu, facture.number, Utils.frenchDateFormat.format(facture.date), facture.nonregle);
        }
        intent.putExtra(Intent.EXTRA_TEXT  , contenu);

        startActivity(intent);
    }
}
