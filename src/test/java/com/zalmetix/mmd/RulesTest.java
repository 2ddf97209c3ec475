/*
 * Tests rules of the data classes outside the screens: how a contract's rep is resolved, the age
 * and amount colour thresholds, the show-all flag and text in the list filters, and how SAV
 * comments are split into pieces. Commercial.commerciaux and EbpClient.ebpClients are static lists
 * shared by every test, so the first test empties and refills them before use.
 */
package com.zalmetix.mmd;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.widget.Filterable;
import android.widget.ListAdapter;

import com.zalmetix.mmd.data.Commercial;
import com.zalmetix.mmd.data.Contrat;
import com.zalmetix.mmd.data.EbpClient;
import com.zalmetix.mmd.data.Pret;
import com.zalmetix.mmd.data.SAV;
import com.zalmetix.mmd.data.SQL;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Date;

public class RulesTest extends AppTestBase {
    static final int ORANGE = Color.rgb(255, 128, 0);

    @Test
    public void repComesFromTheInitialsThenTheMandatorsClientThenTheContractsClient() {
        // The initials AB are a known rep. M1 is a client of rep CD and K1 a client of rep EF. A
        // contract matching none of these gets "Direct".
        Commercial.commerciaux.clear();
        Commercial.commerciaux.add(new Commercial("COL1", "AB"));
        EbpClient.ebpClients.clear();
        EbpClient.ebpClients.add(new EbpClient("M1", "", "", "", "", "", "", "", 0, 0, "CD"));
        EbpClient.ebpClients.add(new EbpClient("K1", "", "", "", "", "", "", "", 0, 0, "EF"));

        assertEquals("AB", contract("AB", "K1", new Date()).rep);
        assertEquals("CD", contract("M1", "K1", new Date()).rep);
        assertEquals("EF", contract("X", "K1", new Date()).rep);
        assertEquals("Direct", contract("X", "Y", new Date()).rep);
    }

    /**
     * Builds a contract from its mandator code, client code and modification date; the other
     * fields are fixed.
     */
    private static Contrat contract(String codeMdt, String codeClt, Date modification) {
        return new Contrat("R", "N", codeMdt, codeClt, 0, 0, 0, null, modification, null, 0);
    }

    /** A date a little more than this many days ago. */
    private static Date aged(int days) {
        // The extra hour puts a date just past its day count: aged(180) is 180 days and one hour
        // back, which the assertions below show is still black.
        return new Date(System.currentTimeMillis() - days * 24L * 3600 * 1000 - 3600_000);
    }

    private static SAV sav(int etat, Date modification) {
        return new SAV(1, modification, "K1", "AB", etat, modification, "", "", "", "", "", "");
    }

    private static Pret pret(Date creation, Date retour) {
        Pret pret = new Pret();
        pret.creation = creation;
        pret.retour = retour;
        return pret;
    }

    @Test
    public void coloursTellTheAgeOrTheAmountDue() {
        // Contracts are black up to 180 days, orange from 181 to 365 and red from 366. SAVs are
        // black at 15 days, orange from 16 to 60 and red from 61. Loans are black at 15 days,
        // orange at 60 and red at 61; a returned loan is grey however old it is. Clients are black
        // with nothing overdue, orange from 0.5 to 300 and red at 300.5.
        assertEquals(Arrays.asList(Color.BLACK, ORANGE, ORANGE, Color.RED), Arrays.asList(contract("", "", aged(180)).getColor(),
                contract("", "", aged(181)).getColor(), contract("", "", aged(365)).getColor(), contract("", "", aged(366)).getColor()));
        assertEquals(Arrays.asList(Color.BLACK, ORANGE, ORANGE, Color.RED), Arrays.asList(sav(0, aged(15)).getColor(),
                sav(0, aged(16)).getColor(), sav(0, aged(60)).getColor(), sav(0, aged(61)).getColor()));
        assertEquals(Arrays.asList(Color.BLACK, ORANGE, Color.RED, Color.GRAY), Arrays.asList(pret(aged(15), null).getColor(),
                pret(aged(60), null).getColor(), pret(aged(61), null).getColor(), pret(aged(61), new Date()).getColor()));
        assertEquals(Arrays.asList(Color.BLACK, ORANGE, ORANGE, Color.RED), Arrays.asList(client(0).getColor(),
                client(0.5f).getColor(), client(300).getColor(), client(300.5f).getColor()));
    }

    private static EbpClient client(float retard) {
        return new EbpClient("K1", "", "", "", "", "", "", "", 0, retard, "AB");
    }

    /** The number of rows the adapter keeps for this constraint. */
    private static int filtered(Filterable adapter, String constraint) {
        // A one-element array lets the listener lambda store the count. -1 means the filter has
        // not finished yet.
        int[] count = {-1};
        adapter.getFilter().filter(constraint, n -> count[0] = n);
        Host.waitFor("the filter", () -> count[0] >= 0);
        return ((ListAdapter) adapter).getCount();
    }

    @Test
    public void listFiltersReadAShowAllFlagThenTheText() {
        SAV.AdapterSAV savs = new SAV.AdapterSAV(Robolectric.buildActivity(ActivityListSAV.class).setup().get(),
                Arrays.asList(sav(0, new Date()), sav(4, new Date())));
        // The first character is the show-all flag. With "0", only one of the two SAVs (states 0
        // and 4) is kept; with "1", both are. Text after the flag then narrows the list, so "1zz"
        // keeps none.
        assertEquals(Arrays.asList(1, 2, 2, 1, 2, 0), Arrays.asList(filtered(savs, "0"), filtered(savs, "1"), filtered(savs, ""),
                filtered(savs, "0ab"), filtered(savs, "1ab"), filtered(savs, "1zz")));

        Pret rendu = pret(new Date(), new Date());
        rendu.client = "Cabinet Martin";
        Pret.AdapterPret prets = new Pret.AdapterPret(Robolectric.buildActivity(ActivityListPrets.class).setup().get(),
                Arrays.asList(pret(new Date(), null), rendu));
        // Only the returned loan is Cabinet Martin's, so "0martin" keeps none and "1martin" keeps
        // it.
        assertEquals(Arrays.asList(1, 2, 2, 0, 1), Arrays.asList(filtered(prets, "0"), filtered(prets, "1"), filtered(prets, ""),
                filtered(prets, "0martin"), filtered(prets, "1martin")));
    }

    @Test
    public void commentIsRecordedInPiecesOf100Characters() throws Exception {
        // SQL is initialised before ajouteCommentaire is called directly, without any screen.
        SQL.init();
        // 250 characters are stored in pieces of 100, 100 and 50, in key order. The second
        // assertion checks that joining them gives the text back.
        SQL.ajouteCommentaire(sav(0, new Date()), "a".repeat(100) + "b".repeat(100) + "c".repeat(50));
        assertEquals("100,100,50", sondesValue("select group_concat(length(MSG) order by CLE) from MSG_SAV where CLESAV = 1"));
        assertEquals("a".repeat(100) + "b".repeat(100) + "c".repeat(50), sondesValue("select group_concat(MSG order by CLE separator '') from MSG_SAV"));
    }
}
