/*
 * Checks two screens fed from EBP: the car stock and the order book. Each is opened from the menu
 * either as rep AB or as "%", which shows every rep. Storehouses are named after a rep's initials.
 * Stock rows and orders are spread over AB, CD and a depot so that what is filtered out can be
 * seen.
 */
package com.zalmetix.mmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

public class EbpScreensTest extends AppTestBase {

    @Before
    public void stockAndOrders() throws Exception {
        // W3 is not a rep's car, and SB has 0 in AB's car. O3 has DeliveryState 2 and is not
        // listed. O1 has a single line.
        ebp("INSERT INTO Colleague VALUES ('COL1', 'AB'), ('COL2', 'CD')",
                "INSERT INTO Storehouse VALUES ('W1', 'AB voiture'), ('W2', 'CD voiture'), ('W3', 'Dépôt')",
                "INSERT INTO Item VALUES ('SA', 'Sonde A'), ('SB', 'Sonde B')",
                "INSERT INTO StockItem VALUES ('SA', 'W1', 3), ('SB', 'W1', 0), ('SB', 'W2', 2), ('SA', 'W3', 9)",
                "INSERT INTO SaleDocument (Id, DocumentType, DocumentNumber, DeliveryDate, DeliveryState, CustomerName,"
                        + " CustomerId, RemainingAmountToDeliver, NotesClear, ColleagueId) VALUES"
                        + " ('O1', 8, 'C1', '2026-03-02', 0, 'Cabinet Martin', 'CLI1', 1200, 'urgent', 'COL1'),"
                        + " ('O2', 8, 'C2', '2026-03-01', 1, 'Clinique du Parc', 'CLI2', 300, '', 'COL2'),"
                        + " ('O3', 8, 'C3', '2026-03-03', 2, 'Livrée', 'CLI2', 50, '', 'COL1')",
                "INSERT INTO SaleDocumentLine VALUES ('O1', 'SA', 'Sonde A', 4, 300, 0, 1200, 0)");
    }

    @Test
    public void carStockShowsTheRepsCarOrEveryCar() {
        // AB's car lists only SA; the 0 stock of SB is left out.
        assertEquals(Arrays.asList("SA : 3 | Sonde A"), rows(fromMenu("AB", R.id.menu_stock, ActivityStockVoiture.class), R.id.liste_contrats, 1));
        // With "%", each rep's car is listed, prefixed by the rep's initials. The depot is absent.
        assertEquals(Arrays.asList("AB  SA : 3 | Sonde A", "CD  SB : 2 | Sonde B"),
                rows(fromMenu("%", R.id.menu_stock, ActivityStockVoiture.class), R.id.liste_contrats, 2));
    }

    @Test
    public void ordersBookShowsTheOrdersToDeliverWithPerRepTotalsAndOpensOne() {
        ActivityCommandes screen = fromMenu("%", R.id.menu_commandes, ActivityCommandes.class);
        // Orders are listed by delivery date: O2 on 01/03 comes before O1 on 02/03. Rows write
        // amounts with a space separator ("1 200.00"), while the summary uses a comma.
        assertEquals(Arrays.asList("CD: 01/03/2026 :   300.00€ /     Clinique du Parc", "AB: 02/03/2026 : 1 200.00€ /     Cabinet Martin / urgent"),
                rows(screen, R.id.liste_commandes, 2));
        String desc = ((TextView) screen.findViewById(R.id.desc)).getText().toString();
        // The total is 1200 + 300 = 1,500.00, followed by one line per rep.
        assertTrue(desc, desc.startsWith("Carnet: 1,500.00€ TTC\n") && desc.contains("\nAB : 1,200.00€ TTC") && desc.contains("\nCD : 300.00€ TTC"));

        // Row 1 is O1, given the order above.
        shadowOf((ListView) screen.findViewById(R.id.liste_commandes)).performItemClick(1);
        assertEquals(Arrays.asList("4   SA Sonde A | 1200.00€ /     PU : 300.00€"), rows(Host.open(ActivityDetailFacture.class), R.id.liste_lignes, 1));
    }

    @Test
    public void ordersBookOfARepHoldsTheirOrdersOnly() {
        ActivityCommandes screen = fromMenu("AB", R.id.menu_commandes, ActivityCommandes.class);
        // For one rep, rows carry no initials prefix and the summary has no per-rep lines.
        assertEquals(Arrays.asList("02/03/2026 : 1 200.00€ /     Cabinet Martin / urgent"), rows(screen, R.id.liste_commandes, 1));
        assertEquals("Carnet: 1,200.00€ TTC", ((TextView) screen.findViewById(R.id.desc)).getText().toString());
    }
}
