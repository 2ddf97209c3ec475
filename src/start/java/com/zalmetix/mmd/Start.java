package com.zalmetix.mmd;

import android.widget.ListView;

import com.zalmetix.mmd.stubs.EbpStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in Robolectric from InitApp and ActivitySplash against SONDES in
 * MariaDB and the EBP stand-in, types the initials (-Dinitiales, "%" by default) into the
 * first-run dialog, and prints the contracts list once it shows. Run by scripts/start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        EbpStandIn.start("ebp-data.sql");
        Robolectric.buildActivity(ActivitySplash.class).setup();
        Host.answer("Indiquez vos initiales", System.getProperty("initiales", "%"));
        ActivityListContrats contrats = Host.open(ActivityListContrats.class);
        Host.waitFor("the contracts", () -> contrats.<ListView>findViewById(R.id.liste_contrats).getAdapter() != null);
        System.out.println("=== " + contrats.getClass().getSimpleName() + " (user " + Config.user + ")\n" + Host.show(contrats));
    }
}
