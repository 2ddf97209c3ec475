/*
 * Drives the SAV screens as user AB against seeded data. The list screen hides finished records
 * until "voir tout" is clicked, filters by text and opens a record. The detail screen saves edited
 * fields and appends the new state and the comment to the record's history. The @Before method
 * seeds both databases, and each test enters through savList, which opens the list from the menu.
 */
package com.zalmetix.mmd;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalmetix.utils.Utils;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Date;

public class SavTest extends AppTestBase {

    @Before
    public void savs() throws Exception {
        // Customer CLI1 belongs to colleague COL1, whose initials AB are those that savList opens
        // the menu with.
        ebp("INSERT INTO Colleague VALUES ('COL1', 'AB')",
                "INSERT INTO Customer (Id, Name, CurrentAmount, ColleagueId) VALUES ('CLI1', 'Cabinet Martin', 0, 'COL1')");
        // Record 1 is state 0 (Nouveau) with history "créé\n". Record 2 is state 4 (Terminé).
        // Record 3 is CD's, so it stays off AB's list in both tests.
        sondes("insert into SAV values (1, curdate(), 'CLI1', 'AB', 0, curdate(), 'Medis', 'Sonde A', 'SN1', 'Jean', '0611', ''),"
                        + " (2, curdate(), 'CLI1', 'AB', 4, curdate(), 'Medis', 'Sonde B', 'SN2', '', '', ''),"
                        + " (3, curdate(), 'CLI1', 'CD', 0, curdate(), 'Medis', 'Sonde C', 'SN3', '', '', '')",
                "insert into MSG_SAV (CLESAV, MSG) values (1, 'créé\n')");
    }

    private static ActivityListSAV savList() {
        return fromMenu("AB", R.id.menu_sav, ActivityListSAV.class);
    }

    @Test
    public void listHidesFinishedSavsUntilTheSwitchFiltersAndOpensOne() {
        ActivityListSAV screen = savList();
        // Only record 1 is listed: record 2 is finished and record 3 belongs to another rep.
        assertEquals(Arrays.asList("1 : Cabinet Martin | Sonde A (Medis) / Nouveau"), rows(screen, R.id.liste_sav, 1));

        screen.findViewById(R.id.voir_tout).performClick();
        // After the switch, AB's two records are listed, and record 3 still is not.
        rows(screen, R.id.liste_sav, 2);
        ((EditText) screen.findViewById(R.id.filtre)).setText("sonde b");
        // The lowercase filter "sonde b" still matches "Sonde B", which leaves only record 2.
        assertEquals(Arrays.asList("2 : Cabinet Martin | Sonde B (Medis) / Terminé"), rows(screen, R.id.liste_sav, 1));

        ListView list = screen.findViewById(R.id.liste_sav);
        // The row's view is built from the adapter so that its open button can be clicked; the
        // ActivitySAV started by it carries record 2.
        list.getAdapter().getView(0, null, list).findViewById(R.id.open_contrat).performClick();
        Host.open(ActivitySAV.class);
        assertEquals(2, ActivitySAV.sav.cle);
    }

    @Test
    public void savScreenSavesTheFieldsAndPutsTheNewStateAndTheCommentInTheHistory() throws Exception {
        ListView list = savList().findViewById(R.id.liste_sav);
        // The list fills in the background, so the adapter is awaited before a row is built from
        // it.
        Host.waitFor("the savs", () -> list.getAdapter() != null);
        list.getAdapter().getView(0, null, list).findViewById(R.id.open_contrat).performClick();
        ActivitySAV screen = Host.open(ActivitySAV.class);
        Host.waitFor("the history", () -> ((TextView) screen.findViewById(R.id.historique)).length() > 0);
        assertEquals("créé\n", ((TextView) screen.findViewById(R.id.historique)).getText().toString());

        ((Spinner) screen.findViewById(R.id.etat)).setSelection(5);
        ((EditText) screen.findViewById(R.id.produit)).setText("Sonde A2");
        ((EditText) screen.findViewById(R.id.commentaire)).setText("pièce commandée");
        // Spinner position 5 is stored as ETAT 3 and is written as "Traité" in the history, so
        // positions and stored codes are not the same numbers.
        Host.press(screen, "Enregistrer");

        // This entry is appended after "créé\n": today's date and the new state, then the comment
        // tagged with the user's initials, then a blank line.
        String entry = Utils.frenchDateFormat.format(new Date()) + " : Nouvel état : Traité\n(AB) pièce commandée\n\n";
        // Saving reloads the screen as a new activity, so the wait looks at ActivityMMD.current
        // rather than at the old screen.
        Host.waitFor("the reloaded screen", () -> ActivityMMD.current != screen
                && ((TextView) ActivityMMD.current.findViewById(R.id.historique)).getText().toString().equals("créé\n" + entry));
        assertEquals("3 Sonde A2", sondesValue("select concat_ws(' ', ETAT, PRODUIT) from SAV where CLE = 1"));
        // The comment box of the reloaded screen is empty, so a comment goes into the history only
        // once.
        assertEquals("", ((EditText) ActivityMMD.current.findViewById(R.id.commentaire)).getText().toString());
    }
}
