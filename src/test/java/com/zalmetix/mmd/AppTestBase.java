package com.zalmetix.mmd;

import com.zalmetix.mmd.data.SQL;
import com.zalmetix.mmd.stubs.EbpStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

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
    static String sondesValue(String query) throws Exception {
        try (Connection con = DriverManager.getConnection(SONDES, "mmd", "<password-prefix>12345");
             Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
