package com.zalmetix.mmd.stubs;

import com.zalmetix.mmd.data.SQLEBP;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * STAND-IN for the EBP accounting package's SQL Server, which can't run here: an in-memory H2
 * database in MSSQLServer mode, which runs SQLEBP's T-SQL as written. start() creates the tables
 * of stubs/ebp.sql afresh, runs the given data files of stubs/ and points SQLEBP.connectionUrl at
 * the database, with the login that SQLEBP.init gives.
 */
public final class EbpStandIn {
    public static final String URL = "jdbc:h2:mem:ebp;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;"
            + "CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";

    private EbpStandIn() {
    }

    public static void start(String... dataFiles) throws SQLException {
        String dir = System.getProperty("stubs.dir", "stubs");
        try (Connection con = DriverManager.getConnection(URL, "sa", "<password>");
             Statement stmt = con.createStatement()) {
            stmt.execute("DROP ALL OBJECTS");
            stmt.execute("RUNSCRIPT FROM '" + dir + "/ebp.sql' CHARSET 'UTF-8'");
            for (String file : dataFiles) stmt.execute("RUNSCRIPT FROM '" + dir + "/" + file + "' CHARSET 'UTF-8'");
        }
        SQLEBP.connectionUrl = URL;
    }
}
