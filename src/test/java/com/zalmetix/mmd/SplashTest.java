/*
 * Checks the splash screen's first prompts. With unknown initials it asks for them, and with a
 * refused password it asks for a new code. Either way the answer is stored in the MMDSettings
 * preferences, and the contracts list then shows only the user's own contract. The @Before method
 * seeds reps AB and CD with one contract each, modified today, which is why today() closes each
 * expected line.
 */
package com.zalmetix.mmd;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.zalmetix.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

public class SplashTest extends AppTestBase {

    @Before
    public void repsAndContracts() throws Exception {
        ebp("INSERT INTO Colleague VALUES ('COL1', 'AB'), ('COL2', 'CD')");
        // CODEMDT ties each contract to one rep's initials, so each user sees exactly one
        // contract.
        sondes("insert into CONTRATS (REF, NOM, CODEMDT, CODECLT, MODIF) values"
                + " ('C1', 'Contrat AB', 'AB', '', curdate()), ('C2', 'Contrat CD', 'CD', '', curdate())");
    }

    private static String contractsShown() {
        // The screen is opened directly rather than from the menu, and its adapter is awaited
        // before the screen text is read.
        ActivityListContrats screen = Host.open(ActivityListContrats.class);
        ListView liste = screen.findViewById(R.id.liste_contrats);
        Host.waitFor("the contracts", () -> liste.getAdapter() != null);
        return Host.show(screen);
    }

    @Test
    public void firstRunAsksTheInitialsStoresThemAndShowsTheirContracts() {
        // ZZ matches no colleague, so the splash asks for initials.
        Config.user = "ZZ";
        Robolectric.buildActivity(ActivitySplash.class).setup();
        ShadowDialog.getLatestDialog().onBackPressed(); // the dialog stays until Ok
        // The answer "ab" is stored in capitals as "AB", and only AB's contract is listed
        // afterwards.
        Host.answer("Indiquez vos initiales", "ab");

        assertEquals("Filtre : \n- Contrat AB |  0 sondes   0.00€  " + today(), contractsShown());
        assertEquals("AB", prefs().getString("user", null));
    }

    @Test
    public void refusedPasswordAsksANewCodeStoresItAndConnects() {
        Config.setUser("CD");
        Config.setCode("wrong");
        Robolectric.buildActivity(ActivitySplash.class).setup();
        // The wrong code brings up this prompt; 12345 is then saved as the code, and the
        // connection goes on with it.
        Host.answer("Accès interdit à la base", "12345");

        assertEquals("12345", prefs().getString("code", null));
        assertEquals("Filtre : \n- Contrat CD |  0 sondes   0.00€  " + today(), contractsShown());
    }

    private static String today() {
        return Utils.frenchDateFormat.format(new Date());
    }

    private static SharedPreferences prefs() {
        return InitApp.appContext.getSharedPreferences("MMDSettings", Context.MODE_PRIVATE);
    }
}
