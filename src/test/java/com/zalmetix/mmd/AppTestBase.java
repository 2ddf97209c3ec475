package com.zalmetix.mmd;

import com.zalmetix.mmd.data.SQL;
import com.zalmetix.mmd.stubs.EbpStandIn;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The app on SONDES_TEST (the tables of SONDES, left to the tests) and on the EBP stand-in, both
 * emptied before each test; rows go in through sondes() and ebp().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String SONDES = "jdbc:mysql://db.example:1978/SONDES_TEST";

    @Before
    public void emptyDatabases() throws Exception {
        EbpStandIn.start();
        SQL.connectionUrl = SONDES;
        sondes("delete from CONTRATS", "delete from SONDES", "delete from STOCK", "delete from MVTSTOCK",
                "delete from MVTCREDIT", "delete from DEMANDES", "delete from SAV", "delete from MSG_SAV", "delete from PRET");
    }

    /** Starts the app as the rep with these initials, through the splash, up to the contracts list. */
    static ActivityListContrats startApp(String user) {
        Config.setUser(user);
        Robolectric.buildActivity(ActivitySplash.class).setup();
        return Host.open(ActivityListContrats.class);
    }

    /** Starts the app as this rep, then opens a screen with its button of the menu bar. */
    static <T extends ActivityMMD> T fromMenu(String user, int menuButton, Class<T> screen) {
        startApp(user).findViewById(menuButton).performClick();
        return Host.open(screen);
    }

    /** The list's rows, once the screen has filled it with count rows. */
    static List<String> rows(Activity screen, int listId, int count) {
        ListView list = screen.findViewById(listId);
        Host.waitFor(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        List<String> rows = new ArrayList<>();
        for (String line : Host.show(screen).split("\n")) if (line.startsWith("- ")) rows.add(line.substring(2));
        return rows;
    }

    static void sondes(String... sql) throws Exception {
        run(DriverManager.getConnection(SONDES, "mmd", "<password-prefix>12345"), sql);
    }

    static void ebp(String... sql) throws Exception {
        run(DriverManager.getConnection(EbpStandIn.URL, "sa", "<password>"), sql);
    }

    private static void run(Connection con, String... sql) throws Exception {
        try (con; Statement stmt = con.createStatement()) {
            for (String s : sql) stmt.execute(s);
        }
    }

    /** The first column of the first row of a query on SONDES. */
    static String sondesValue(String query) {
        return value(SONDES, "mmd", "<password-prefix>12345", query);
    }

    /** The first column of the first row of a query on the EBP stand-in. */
    static String ebpValue(String query) {
        return value(EbpStandIn.URL, "sa", "<password>", query);
    }

    private static String value(String url, String user, String password, String query) {
        try (Connection con = DriverManager.getConnection(url, user, password); Statement stmt = con.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            return rs.next() ? rs.getString(1) : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
