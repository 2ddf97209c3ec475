/*
 * Checks the client screens of rep AB against seeded EBP rows. The setup gives AB two clients and
 * CD one. Of AB's clients, only Cabinet Martin has documents, and one of them is unpaid. Each test
 * opens the client list from the menu, then a client's screen, and checks what is shown. The tests
 * cover the invoice lines, the reminder mail intent, the toasts, saving a changed mail on pause,
 * and creating an SAV. A contacts provider with fixed answers supplies the contact picked in the
 * SAV test.
 */
package com.zalmetix.mmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.zalmetix.mmd.data.SQLEBP;
import com.zalmetix.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;

public class ClientsTest extends AppTestBase {
    /**
     * Forty days back, so invoice D1 is overdue. The yearly totals on the client screen are worked
     * out relative to this date's year.
     */
    static final LocalDate UNPAID = LocalDate.now().minusDays(40);

    @Before
    public void clients() throws Exception {
        // CLI3 belongs to COL2, so AB's list holds only CLI1 and CLI2. CLI2 has a NULL mail and
        // phone, which is what makes its reminder get refused. Of the documents, only D1 still has
        // a balance due (600). D3 is of type 3 and has negative amounts. D1 gets three lines: the
        // second has no item code and zero amounts, and the third ends with 1.
        ebp("INSERT INTO Colleague VALUES ('COL1', 'AB'), ('COL2', 'CD')",
                "INSERT INTO Customer (Id, Name, MainDeliveryAddress_Address1, MainDeliveryAddress_Address2,"
                        + " MainDeliveryAddress_ZipCode, MainDeliveryAddress_City, MainInvoicingContact_Email,"
                        + " MainInvoicingContact_CellPhone, CurrentAmount, ColleagueId) VALUES"
                        + " ('CLI1', 'Cabinet Martin', '12 rue des Lilas', '', '69003', 'Lyon', 'martin@client.example', '0601', 1250, 'COL1'),"
                        + " ('CLI2', 'Clinique du Parc', '4 avenue du Parc', 'Bât. B', '38000', 'Grenoble', NULL, NULL, 0, 'COL1'),"
                        + " ('CLI3', 'Autre', '', '', '75001', 'Paris', '', '', 0, 'COL2')",
                "INSERT INTO SaleDocument (Id, DocumentType, DocumentNumber, DocumentDate, CustomerId, CustomerName,"
                        + " AmountVatExcluded, AmountVatIncluded, CommitmentsBalanceDue, ColleagueId) VALUES"
                        + " ('D1', 2, 'F0001', '" + UNPAID + "', 'CLI1', 'Cabinet Martin', 500, 600, 600, 'COL1'),"
                        + " ('D2', 2, 'F0002', '" + (UNPAID.getYear() - 1) + "-07-01', 'CLI1', 'Cabinet Martin', 250, 300, 0, 'COL1'),"
                        + " ('D3', 3, 'A0003', '" + (UNPAID.getYear() - 2) + "-07-01', 'CLI1', 'Cabinet Martin', -40, -50, 0, 'COL1')",
                "INSERT INTO SaleDocumentLine VALUES ('D1', 'SA', 'Sonde A', 2, 300, 0, 600, 0),"
                        + " ('D1', NULL, 'Livraison offerte', 0, 0, 0, 0, NULL), ('D1', 'SB', 'Sonde B', 1, 45, 0, 45, 1)");
    }

    /**
     * Opens the client list as user AB through the menu's clients button.
     */
    private static ActivityListClients clientsList() {
        return fromMenu("AB", R.id.menu_clients, ActivityListClients.class);
    }

    /**
     * Position 0 is Cabinet Martin, listed first because it is overdue, and it has three
     * documents. Position 1 is Clinique du Parc, which has none.
     */
    private static ActivityClient openClient(int position) {
        ListView list = clientsList().findViewById(R.id.liste_clients);
        list.getAdapter().getView(position, null, list).findViewById(R.id.open_contrat).performClick();
        ActivityClient screen = Host.open(ActivityClient.class);
        // The row count asked of the invoice list follows the client: 3 for Cabinet Martin, 0 for
        // the other.
        rows(screen, R.id.liste_factures, position == 0 ? 3 : 0);
        return screen;
    }

    @Test
    public void listShowsTheRepsClientsMostOverdueFirstFiltersAndOpensOne() {
        ActivityListClients screen = clientsList();
        // Only the overdue client shows a "Retard" part. Encours comes from CurrentAmount: 1250
        // for CLI1 and 0 for CLI2.
        assertEquals(Arrays.asList("Cabinet Martin / Retard : 600.00€ | Encours : 1250.00€ / 69003 Lyon",
                "Clinique du Parc | Encours : 0.00€ / 38000 Grenoble"), rows(screen, R.id.liste_clients, 2));

        ((EditText) screen.findViewById(R.id.filtre)).setText("parc");
        // The lower-case filter "parc" still matches "Clinique du Parc".
        assertEquals(Arrays.asList("Clinique du Parc | Encours : 0.00€ / 38000 Grenoble"), rows(screen, R.id.liste_clients, 1));
    }

    @Test
    public void clientScreenShowsBalanceInvoicesAndYearTotalsAndSavesAChangedMailOnPause() throws Exception {
        ActivityClient screen = openClient(0);
        // Date.getYear counts years from 1900, hence the +1900.
        int year = new Date().getYear() + 1900;
        // the three documents fall in three years in a row, from the unpaid invoice's year back
        String[] totals = {"     0.00", "   600.00", "   300.00", "   -50.00"};
        // off is 0 unless the date 40 days back falls in the previous year (early in the year), in
        // which case it is 1. With off = 0, this year shows 600 (D1), last year 300 and two years
        // back -50. With off = 1, this year shows 0.00 and everything shifts down one year.
        int off = year - UNPAID.getYear();
        // The client screen writes 1250 as "1 250.00", with a space as the thousands separator.
        assertEquals(String.join("\n", "Cabinet Martin", "Encours : 1 250.00\nRetard : 600.00",
                "Mail : martin@client.example", "Téléphone : 0601", "12 rue des Lilas\n69003 Lyon\n",
                year + " : " + totals[1 - off] + " € TTC", (year - 1) + " : " + totals[2 - off] + " € TTC",
                (year - 2) + " : " + totals[3 - off] + " € TTC",
                "- " + date(UNPAID) + ",      F0001 :   600.00€ / Non réglé : 600.00€",
                "- 01/07/" + (UNPAID.getYear() - 1) + ",      F0002 :   300.00€",
                "- 01/07/" + (UNPAID.getYear() - 2) + ",      A0003 :   -50.00€"), Host.show(screen));

        ((EditText) screen.findViewById(R.id.mailcontact)).setText("compta@client.example");
        // onPause is called directly to trigger the save. The test then waits for the new mail to
        // appear in EBP rather than reading it at once.
        screen.onPause();
        Host.waitFor("the mail in EBP", () -> "compta@client.example".equals(ebpValue("SELECT MainInvoicingContact_Email FROM Customer WHERE Id = 'CLI1'")));
    }

    /**
     * Formats a date the way the screens do, through Utils.frenchDateFormat and a java.sql.Date
     * conversion.
     */
    private static String date(LocalDate date) {
        return Utils.frenchDateFormat.format(java.sql.Date.valueOf(date));
    }

    @Test
    public void balanceBlockIsHiddenWhenThereIsNothingDue() {
        // Clinique du Parc has no documents, so nothing is due and the block is hidden.
        assertEquals(View.GONE, openClient(1).findViewById(R.id.linear_retard).getVisibility());
    }

    @Test
    public void reminderMailListsTheUnpaidInvoices() {
        ActivityClient screen = openClient(0);
        Host.press(screen, "Relance");

        // Takes the send intent recorded by Robolectric's activity shadow. Only D1 has a balance
        // due, so it is the only invoice the text lists.
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("martin@client.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.endsWith("Détail des factures non payées :\nFacture F0001 du " + date(UNPAID) + " : 600.00€\n"));
    }

    @Test
    public void reminderWithoutMailIsRefused() {
        // CLI2's mail is NULL, so the reminder is refused with a toast.
        Host.press(openClient(1), "Relance");
        Host.waitFor("the alert", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Relance impossible : pas de mail renseigné", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reminderBeforeTheInvoicesAreLoadedIsRefused() {
        ListView list = clientsList().findViewById(R.id.liste_clients);
        // Relance is pressed while this thread still holds the SQLEBP lock, so the screen has no
        // invoices yet. The toast is only awaited after the lock is released.
        synchronized (SQLEBP.class) { // holds the invoices' query back
            list.getAdapter().getView(0, null, list).findViewById(R.id.open_contrat).performClick();
            Host.press(Host.open(ActivityClient.class), "Relance");
        }
        Host.waitFor("the alert", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Relance impossible : factures en cours de chargement", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAnInvoiceShowsItsLines() {
        ListView list = openClient(0).findViewById(R.id.liste_factures);
        // Row 0 is F0001, that is D1.
        shadowOf(list).performItemClick(0);
        ActivityDetailFacture screen = Host.open(ActivityDetailFacture.class);
        // Only two of D1's three lines are listed; the third, whose last column is 1, is left out.
        // The first line gives quantity 2 at 300 for a total of 600. The zero-amount line shows
        // its label only.
        assertEquals(Arrays.asList("2   SA Sonde A | 600.00€ /     PU : 300.00€", "Livraison offerte"),
                rows(screen, R.id.liste_lignes, 2));
    }

    /** The phone's contacts: one contact, Jean Dupont, with a phone number and a mail. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Answers two kinds of query. For a URI under the email content URI, it returns the
         * address only when the selection is exactly "contact_id = 7". For any other URI, it
         * returns the one phone row (number, name, contact id 7) whatever the URI's id.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor;
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Email.CONTENT_URI.toString())) {
                cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS});
                if ((ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = 7").equals(selection)) cursor.addRow(new Object[]{"jean@client.example"});
            } else {
                cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.CONTACT_ID});
                cursor.addRow(new Object[]{"06 11 22 33 44", "Jean Dupont", "7"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes do nothing: insert returns no URI, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The SAV is created from Clinique du Parc (CLI2), whose mail and phone are empty.
     */
    private static ActivitySAVCreate savCreate() {
        Host.press(openClient(1), "Nouveau SAV");
        return Host.open(ActivitySAVCreate.class);
    }

    private static void fill(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void savCreationTakesThePickedContactAndRecordsTheSavItsCommentAndTheClientsContact() throws Exception {
        // Registers Contacts under the contacts authority so that the screen's contact queries
        // reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ActivitySAVCreate screen = savCreate();
        // The name is typed before the pick. The assertion below shows the typed name is kept
        // while the phone and mail come from the contact.
        fill(screen, R.id.nomcontact, "Marie");
        Host.press(screen, "Choisir un contact");
        ShadowActivity.IntentForResult pick;
        // Skips any other activities the screen started until the ACTION_PICK request is found.
        do pick = shadowOf(screen).getNextStartedActivityForResult();
        while (!Intent.ACTION_PICK.equals(pick.intent.getAction()));
        // The picked URI ends in id 1, but the provider ignores it. It returns Jean Dupont with
        // contact id 7, whose email query then matches.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
        assertEquals(Arrays.asList("Marie", "06 11 22 33 44", "jean@client.example"), Arrays.asList(screen.readEditText(R.id.nomcontact),
                screen.readEditText(R.id.telcontact), screen.readEditText(R.id.mailcontact)));

        ((Spinner) screen.findViewById(R.id.etat)).setSelection(3);
        fill(screen, R.id.fournisseur, "Medis");
        fill(screen, R.id.produit, "Sonde A");
        fill(screen, R.id.numserie, "SN42");
        String comment = "ne charge plus depuis la chute du chariot ; le client demande un prêt en attendant le retour du fabricant";
        fill(screen, R.id.commentaire, comment);
        Host.press(screen, "Créer");

        Host.waitFor("the end of the creation", screen::isFinishing);
        // The SAV row stores the phone without spaces, while the EBP customer keeps "06 11 22 33
        // 44".
        assertEquals("CLI2 AB 5 Medis Sonde A SN42 Marie 0611223344 jean@client.example", sondesValue(
                "select concat_ws(' ', CODECLT, COM, ETAT, FOURNISSEUR, PRODUIT, NUM_SERIE, NOMCONTACT, TELCONTACT, MAILCONTACT) from SAV"));
        // The MSG_SAV pieces of the newest SAV, joined in key order, must give the whole comment
        // followed by two newlines.
        assertEquals(comment + "\n\n", sondesValue("select group_concat(MSG order by CLE separator '') from MSG_SAV where CLESAV = (select max(CLE) from SAV)"));
        // EBP concatenates with +. CLI2's NULL mail and phone are now filled from the picked
        // contact.
        assertEquals("jean@client.example 06 11 22 33 44", ebpValue(
                "SELECT MainInvoicingContact_Email + ' ' + MainInvoicingContact_CellPhone FROM Customer WHERE Id = 'CLI2'"));
    }

    @Test
    public void savCreationWithAMissingFieldAlertsAndRecordsNothing() throws Exception {
        // Only the supplier and the phone are filled, so the SAV is incomplete.
        ActivitySAVCreate screen = savCreate();
        fill(screen, R.id.fournisseur, "Medis");
        fill(screen, R.id.telcontact, "0611");
        Host.press(screen, "Créer");

        Host.waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Il manque des informations : merci de remplir entièrement la demande",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the refusal the SAV table stays empty.
        assertEquals("0", sondesValue("select count(*) from SAV"));
    }
}
