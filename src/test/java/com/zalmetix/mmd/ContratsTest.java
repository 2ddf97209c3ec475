/*
 * Checks the contracts list and the contract screen for rep AB. The setup seeds one EBP customer,
 * CLI1 of rep AB, and five contracts in the sondes database, along with stock, movements, a credit
 * and a request for C1. C2 and C3 are not AB's by initials; they reach AB through CLI1, as
 * mandator and as client. C4 is CD's and C5 is closed, so the list shows three contracts. The
 * tests check the list's order, colours and filter, and the C1 screen's sections. They also check
 * that a request is recorded, or refused when its label is too long.
 */
package com.zalmetix.mmd;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalmetix.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;

public class ContratsTest extends AppTestBase {
    /**
     * Today in the app's date format; PretsTest uses it as well.
     */
    static final String TODAY = Utils.frenchDateFormat.format(new Date());

    @Before
    public void contracts() throws Exception {
        ebp("INSERT INTO Colleague VALUES ('COL1', 'AB'), ('COL2', 'CD')",
                "INSERT INTO Customer (Id, Name, MainDeliveryAddress_Address1, MainDeliveryAddress_Address2,"
                        + " MainDeliveryAddress_ZipCode, MainDeliveryAddress_City, CurrentAmount, ColleagueId)"
                        + " VALUES ('CLI1', 'Cabinet Martin', '12 rue des Lilas', '', '69003', 'Lyon', 0, 'COL1')");
        // The contracts' MODIF dates, today, 200 days and 400 days back, give the three list
        // colours.
        sondes("insert into CONTRATS (REF, NOM, CODEMDT, CODECLT, CREDIT, MODIF, CLOTURE) values"
                        + " ('C1', 'Contrat Récent', 'AB', 'CLI1', 12.5, curdate(), null),"
                        + " ('C2', 'Contrat Moyen', 'CLI1', '', 0, curdate() - interval 200 day, null),"
                        + " ('C3', 'Contrat Vieux', 'X', 'CLI1', 0, curdate() - interval 400 day, null),"
                        + " ('C4', 'Contrat CD', 'CD', 'CLI1', 0, curdate(), null),"
                        + " ('C5', 'Contrat Clos', 'AB', 'CLI1', 0, curdate(), curdate())",
                "insert into SONDES (REF, NOM, STOCK, PU) values ('S1', 'Sonde A', 10, 30), ('S2', 'Sonde B', 4, 45)",
                "insert into STOCK values ('C1', 'S1', 5)",
                "insert into MVTSTOCK values ('C1', 'S1', 5, curdate(), 4, 'dépôt')",
                "insert into MVTCREDIT values ('C1', curdate(), 12.5, 'avoir', 1)",
                "insert into DEMANDES values (null, curdate(), 'C1', 'S1', 2, 'urgent', 0)");
    }

    @Test
    public void listShowsTheRepsOpenContractsColouredByAgeFiltersAndOpensOne() {
        ActivityListContrats screen = startApp("AB");

        // The oldest contract comes first. C1 shows 5 sondes from its STOCK row and its 12.50
        // credit.
        assertEquals(Arrays.asList("Contrat Vieux |  0 sondes   0.00€  " + Utils.frenchDateFormat.format(daysAgo(400)),
                "Contrat Moyen |  0 sondes   0.00€  " + Utils.frenchDateFormat.format(daysAgo(200)),
                "Contrat Récent |  5 sondes  12.50€  " + TODAY), rows(screen, R.id.liste_contrats, 3));
        ListView list = screen.findViewById(R.id.liste_contrats);
        ListAdapter adapter = list.getAdapter();
        // 400 days gives red, 200 days orange and today black, in line with the 180- and 365-day
        // thresholds in RulesTest.
        assertEquals(Arrays.asList(Color.RED, Color.rgb(255, 128, 0), Color.BLACK), Arrays.asList(
                color(adapter, list, 0), color(adapter, list, 1), color(adapter, list, 2)));

        ((EditText) screen.findViewById(R.id.filtre)).setText("moy");
        assertEquals(Arrays.asList("Contrat Moyen |  0 sondes   0.00€  " + Utils.frenchDateFormat.format(daysAgo(200))),
                rows(screen, R.id.liste_contrats, 1));

        // After the filter, row 0 is Contrat Moyen. The opened contract can be read from the
        // static ActivityContrat.contrat.
        adapter.getView(0, null, list).findViewById(R.id.open_contrat).performClick();
        Host.open(ActivityContrat.class);
        assertEquals("C2", ActivityContrat.contrat.ref);
    }

    private static int color(ListAdapter adapter, ListView list, int position) {
        return ((TextView) adapter.getView(position, null, list).findViewById(R.id.nom_contrat)).getCurrentTextColor();
    }

    private static Date daysAgo(int days) {
        // The 24L makes the product long: 400 days is 34,560,000,000 ms, which does not fit in an
        // int.
        return new Date(System.currentTimeMillis() - days * 24L * 3600 * 1000);
    }

    /**
     * C1 is the newest, so it is row 2. A non-empty credits view is taken as the sign that the
     * movements have loaded.
     */
    private static ActivityContrat openC1() {
        ActivityListContrats list = startApp("AB");
        rows(list, R.id.liste_contrats, 3);
        ListView liste = list.findViewById(R.id.liste_contrats);
        liste.getAdapter().getView(2, null, liste).findViewById(R.id.open_contrat).performClick();
        ActivityContrat screen = Host.open(ActivityContrat.class);
        Host.waitFor("the movements", () -> ((TextView) screen.findViewById(R.id.credits)).length() > 0);
        return screen;
    }

    @Test
    public void contractScreenShowsItsStockRequestsAndMovementsAndRecordsARequest() throws Exception {
        ActivityContrat screen = openC1();
        // Both sondes are listed under Stock; S2 shows 0 because it has no STOCK row. The spinner
        // starts on S1.
        assertEquals(String.join("\n", "Contrat Récent", "Cabinet Martin", "12 rue des Lilas", "69003 Lyon",
                "Stock :", "  5  S1", "  0  S2", "S1 : Sonde A", "Quantité : ", "Libellé : ",
                "Demandes :", TODAY + "   2 Sonde A urgent",
                "Mouvements de stock :", TODAY + "   5 Depot Sonde A dépôt",
                "Mouvements de crédit :", TODAY + "  +12.50€ avoir"), Host.show(screen));

        ((Spinner) screen.findViewById(R.id.sonde)).setSelection(1);
        ((EditText) screen.findViewById(R.id.qte)).setText("3");
        ((EditText) screen.findViewById(R.id.libelle)).setText("pour mardi");
        // Marks the request as poste: it is stored as POSTE 1 and shown with "(poste)".
        screen.findViewById(R.id.poste).performClick();
        Host.press(screen, "Demander");

        Host.waitFor("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Demande enregistrée", ShadowToast.getTextOfLatestToast());
        // Spinner position 1 is S2, Sonde B.
        assertEquals("C1 S2 3 pour mardi 1", sondesValue("select concat_ws(' ', CONTRAT, SONDE, QTE, LIBELLE, POSTE)"
                + " from DEMANDES where SONDE = 'S2'"));
        // After the request, another screen replaces this one and lists the new request.
        Host.waitFor("the request on the screen", () -> ActivityMMD.current != screen
                && Host.show(ActivityMMD.current).contains(TODAY + "   3 Sonde B pour mardi (poste)"));
    }

    @Test
    public void aRequestThatIsNotRecordedIsSaidSo() throws Exception {
        ActivityContrat screen = openC1();
        ((EditText) screen.findViewById(R.id.qte)).setText("1");
        ((EditText) screen.findViewById(R.id.libelle)).setText("x".repeat(101));
        // The label is 101 characters long. The assertions show such a request is not recorded.
        Host.press(screen, "Demander");

        Host.waitFor("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("La demande n'a pas été enregistrée", ShadowToast.getTextOfLatestToast());
        // Only the seeded request is left.
        assertEquals("1", sondesValue("select count(*) from DEMANDES"));
    }
}
