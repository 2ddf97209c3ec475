/*
 * Checks the loans screens against the PRET table in the sondes database. The setup seeds three
 * loans: two of AB's, one of them returned, and one of CD's. The tests cover the list's hiding of
 * returned loans and its filter, creating a loan as a rep or as "%", and saving then returning an
 * existing loan.
 */
package com.zalmetix.mmd;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

public class PretsTest extends AppTestBase {

    @Before
    public void loans() throws Exception {
        ebp("INSERT INTO Colleague VALUES ('COL1', 'AB')");
        // The second row has a date in its last column; it is the one the list hides until
        // voir_tout is pressed. The third belongs to CD.
        sondes("insert into PRET values (1, curdate(), 'AB', 'Cabinet Martin', 'Sonde A', 'essai', null),"
                + " (2, curdate(), 'AB', 'Clinique du Parc', 'Sonde B', null, curdate()),"
                + " (3, curdate(), 'CD', 'Autre', 'Sonde C', '', null)");
    }

    private static ActivityListPrets loansList(String user) {
        return fromMenu(user, R.id.menu_prets, ActivityListPrets.class);
    }

    private static ActivityPret openLoan(int position) {
        ListView list = loansList("AB").findViewById(R.id.liste_prets);
        // The list's adapter is only set once the loans are loaded, so getView has to wait for it.
        Host.waitFor("the loans", () -> list.getAdapter() != null);
        list.getAdapter().getView(position, null, list).findViewById(R.id.open_contrat).performClick();
        return Host.open(ActivityPret.class);
    }

    private static void fill(Activity screen, String client, String produit, String commentaire) {
        ((EditText) screen.findViewById(R.id.client)).setText(client);
        ((EditText) screen.findViewById(R.id.produit)).setText(produit);
        ((EditText) screen.findViewById(R.id.commentaire)).setText(commentaire);
    }

    @Test
    public void listHidesReturnedLoansUntilTheSwitchFiltersAndOpensANewOne() {
        ActivityListPrets screen = loansList("AB");
        String today = ContratsTest.TODAY;
        // Loan 2 is hidden and loan 3 is CD's, so only loan 1 shows.
        assertEquals(Arrays.asList("1 : Cabinet Martin | " + today + " : Sonde A"), rows(screen, R.id.liste_prets, 1));

        // voir_tout brings the returned loan back, and the "parc" filter then leaves only loan 2.
        screen.findViewById(R.id.voir_tout).performClick();
        ((EditText) screen.findViewById(R.id.filtre)).setText("parc");
        assertEquals(Arrays.asList("2 : Clinique du Parc | " + today + " : Sonde B"), rows(screen, R.id.liste_prets, 1));

        Host.press(screen, "Nouveau");
        assertEquals("NOUVEAU", ((TextView) Host.open(ActivityPret.class).findViewById(R.id.titre)).getText().toString());
    }

    /** Fills a new loan from the list's Nouveau button and saves it. */
    private static void createLoan(String user, String commentaire) {
        // Opens the list as the given user, then the empty loan screen from its Nouveau button.
        Host.press(loansList(user), "Nouveau");
        ActivityPret screen = Host.open(ActivityPret.class);
        fill(screen, "Cabinet Durand", "Sonde D", commentaire);
        Host.press(screen, "Enregistrer");
    }

    @Test
    public void newLoanIsCreatedForTheRep() {
        createLoan("AB", "pour essai");

        // CLE > 3 and a null RETOUR select the new loan, not the seeded ones.
        Host.waitFor("the loan", () -> "AB Cabinet Durand Sonde D pour essai".equals(sondesValue("select concat_ws(' ', COM, CLIENT, PRODUIT,"
                + " COMMENTAIRE) from PRET where CLE > 3 and CREATION = curdate() and RETOUR is null")));
    }

    @Test
    public void newLoanForEveryRepAsksTheRepsInitials() {
        // As "%", the save asks for the rep's initials. The "cd" typed here is stored as "CD".
        createLoan("%", "");
        Host.answer("Initiales du commercial", "cd");

        Host.waitFor("the loan", () -> "CD".equals(sondesValue("select COM from PRET where CLIENT = 'Cabinet Durand'")));
    }

    @Test
    public void loanIsSavedThenReturned() {
        ActivityPret screen = openLoan(0);
        fill(screen, "Cabinet Martin", "Sonde A2", "prolongé");
        Host.press(screen, "Enregistrer");
        Host.waitFor("the saved loan", () -> "Sonde A2 prolongé".equals(sondesValue("select concat_ws(' ', PRODUIT, COMMENTAIRE) from PRET where CLE = 1")));

        // Saving brings up a new screen, and Retour is pressed on that one.
        Host.waitFor("the reloaded screen", () -> ActivityMMD.current != screen);
        Host.press(ActivityMMD.current, "Retour");
        Host.waitFor("the return", () -> "1".equals(sondesValue("select count(*) from PRET where CLE = 1 and RETOUR = curdate()")));
    }
}
