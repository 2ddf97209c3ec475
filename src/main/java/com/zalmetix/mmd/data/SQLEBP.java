/*
 * Reads and updates customer, colleague, sale document, document line and vehicle stock data in a
 * SQL Server database, all through one static connection and one reused Statement. Each query is a
 * String.format template, and quoted string values are passed through sqlString first. Rows are
 * mapped into EbpClient, Commercial, EbpFacture, EbpLigneFacture, EbpLigneChallenge and
 * StockVoiture objects. init must run before any query, and most query methods first call
 * checkConnectionOK, which probes with "select 1" and reopens on failure. The methods that touch
 * the Statement are synchronized on the class, so those calls run one at a time; most errors are
 * logged and yield partial or empty results.
 */
package com.zalmetix.mmd.data;

import com.zalmetix.mmd.Config;
import com.zalmetix.utils.Utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

public abstract class SQLEBP {
    /**
     * Opened by init and closed and reopened by checkConnectionOK when the probe fails.
     */
    private static Connection con;
    /**
     * The single placeholder is a colleague pattern used with LIKE, so "%" matches every
     * colleague. RETARD sums the balance due on this customer's documents dated at least 30 days
     * before now (getdate() - 30 subtracts days), or 0 when there are none. Rows come ordered by
     * RETARD descending, then by name.
     */
    private static final String queryClientsEBP =
            "SELECT \n" +
                       "[Id] as CODE\n" +
                       ",[Name]+'' as NOM\n" +
                       ", isnull([MainDeliveryAddress_Address1], '') as ADDR1\n" +
                       ", isnull([MainDeliveryAddress_Address2], '') as ADDR2\n" +
                       ", isnull([MainDeliveryAddress_ZipCode], '') as CODPOSTAL\n" +
                       ", isnull([MainDeliveryAddress_City], '') as VILLE\n" +
                       ", isnull([MainInvoicingContact_Email], '') as MAIL\n" +
                       ", isnull([MainInvoicingContact_CellPhone], '') as TEL\n" +
                       ", CurrentAmount as ENCOURS\n" +
                       ", isnull((select sum(CommitmentsBalanceDue) FROM [SaleDocument] sd\n" +
                       "     where sd.CustomerId = C.id and sd.DocumentDate <= (getdate() - 30)), 0) as RETARD\n" +
                       ", [ColleagueId] as REP\n" +
                       "FROM [Customer] C\n" +
                       "WHERE [ColleagueId] like '%s'\n" +
                       "order by RETARD desc, NOM";
    /**
     * Shared by every query; executing a new query on a JDBC Statement closes the ResultSet of the
     * previous one, which is why access is serialized.
     */
    private static Statement stmt;
    /**
     * Public and non-final; init reads it each time it connects.
     */
    public static String connectionUrl="jdbc:jtds:sqlserver://sql-server.example:1977;"
                                               +"instance=sqlexpress;"
                                               +"databaseName=MMD_0895452f-b7c1-4c00-a316-c6a6d0ea4bf4";

    /**
     * Placeholders in order: email, mobile phone, customer id.
     */
    static String queryUpdateContact =
            "UPDATE Customer \n" +
            "set [MainInvoicingContact_Email] = '%s', \n" +
            "    [MainInvoicingContact_CellPhone] = '%s' \n" +
            "where Id = '%s'\n";
    /**
     * Takes no placeholder; the Contact_Fax column is read as the initials, or an empty string
     * when null.
     */
    static String queryCommerciaux =
            "SELECT \n" +
            "[Id] as CODE\n" +
            ", isnull([Contact_Fax], '') as Initiale\n" +
            "FROM [Colleague]";
    /**
     * Returns the lines of one document, keeping only those whose DeliveryState is 0 or null.
     */
    static String queryLignesFacture = "SELECT\n" +
                                       "[RealQuantity] as qte\n" +
                                       ",itemID as codart\n" +
                                       ",[DescriptionClear] as descr\n" +
                                       ",[SalePriceVatIncluded] as PU\n" +
                                       ",[UnitDiscountRate] as remise\n" +
                                       ",[NetAmountVatIncluded] as total\n" +
                                       "FROM [SaleDocumentLine]\n" +
                                       "where DocumentId = '%s' and (DeliveryState = 0 or DeliveryState is null)";
    /**
     * Seven placeholders in order: date column, amount excluding VAT column, amount including VAT
     * column, customer pattern, comma-separated document types, colleague pattern, and a trailing
     * clause such as an ORDER BY. Type 8 rows are kept only while deliverystate is at most 1;
     * every other type passes that test.
     */
    static String queryDocuments =
            "SELECT [DocumentType] as type\n" +
            ", [Id] as id\n" +
            ", [DocumentNumber] as number\n" +
            ", [%s] as date\n" +
            ", CustomerName as client\n" +
            ", [%s] as ht\n" +
            ", [%s] as ttc\n" +
            ", [CommitmentsBalanceDue] as nonregle\n" +
            ", NotesClear as note\n" +
            ", [ColleagueId] as REP\n" +
            "FROM [SaleDocument]\n" +
            "WHERE CustomerId like '%s' and DocumentType in (%s) and  [ColleagueId] like '%s'\n" +
            "   and (documenttype !=8 or deliverystate <= 1) %s";
    /**
     * The placeholder is followed by " voiture", so a user of "%" matches every storehouse whose
     * caption ends in " voiture". Rows with zero stock are dropped.
     */
    static String queryStockVoiture =
            "SELECT\n" +
            "    sh.caption as stock,\n" +
            "    itemid as ref,\n" +
            "    it.caption as nom,\n" +
            "    st.RealStock as qte\n" +
            "FROM [StockItem] st\n" +
            "join item it on it.id = st.itemid\n" +
            "join Storehouse sh on st.storehouseid = sh.id\n" +
            "where st.RealStock != 0 and sh.caption like '%s voiture'\n" +
            "order by stock";

    // Escapes single quotes so a value can be placed inside a T-SQL string literal
    private static String sqlString(String value) {
        // Null is returned unchanged, and String.format then writes the text null into the query.
        if (value == null) return null;
        // Example: O'Brien becomes O''Brien, which T-SQL reads back as O'Brien.
        return value.replace("'", "''");
    }

    /**
     * Loads the jTDS driver, opens the connection and creates the shared Statement. On any failure
     * it shows an alert, logs, and ends the process.
     */
    synchronized public static void init() {
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            con = DriverManager.getConnection(connectionUrl, "sa", "<password>");
            stmt = con.createStatement();
        }
        // Handle any errors that may have occurred.
        catch (Exception e) {
            Utils.smallAlerte("Erreur de connexion à la base : " + e);
            Utils.debugException(e);
            // The process ends here, so no caller goes on with a null Statement.
            System.exit(0);
        }
        // The result of this probe is only logged; a failure does not stop initialisation.
        try {
            stmt.executeQuery("select 1");
            Utils.debugInfo("connection EBP OK");
        } catch (Exception e) {
            Utils.debugInfo("connection EBP KO !!!");
        }
    }

    /**
     * When the probe throws, both objects are closed with close errors ignored, then init
     * reconnects; if that fails too, init ends the process.
     */
    static synchronized public void checkConnectionOK() {
        try {
            stmt.executeQuery("select 1");
        } catch (Exception e) {
            Utils.smallAlerte("reinit SQL connection (EBP)");
            try {stmt.close();} catch (Exception e2) {}
            try {con.close();} catch (Exception e2) {}
            init();
        }
    }

    /**
     * Clears the shared client list before querying, so after an error it holds only the rows read
     * so far. Text columns are trimmed except MAIL and TEL, and a null value in a trimmed column
     * throws and ends the loop.
     */
    synchronized public static void getClientsEBP() {

        try {
            checkConnectionOK();
            EbpClient.ebpClients.clear();
            String query = String.format(queryClientsEBP, sqlString(Commercial.getColleagueId()));
            ResultSet rs = stmt.executeQuery(query);
            while (rs.next()) {

                EbpClient.ebpClients.add(new EbpClient(rs.getString("CODE").trim(), rs.getString("NOM").trim(),
                               rs.getString("ADDR1").trim(),
                               rs.getString("ADDR2").trim(),
                               rs.getString("CODPOSTAL").trim(), rs.getString("VILLE").trim(),
                               rs.getString("MAIL"), rs.getString("TEL"), rs.getFloat("ENCOURS"), rs.getFloat("RETARD"),
                               Commercial.repOfColleague(rs.getString("REP").trim())));
            }
        } catch (Exception e) {Utils.debugException(e);}
    }

    /**
     * Writes the client's email and phone onto the Customer row whose Id equals client.code, then
     * logs the affected row count, which is 0 when no row matches.
     */
    synchronized public static void updateContact(EbpClient client) {
        try {
            checkConnectionOK();
            String query = String.format(queryUpdateContact, sqlString(client.mail), sqlString(client.tel),
                                          sqlString(client.code));
            int nb = stmt.executeUpdate(query);
            Utils.debugInfo("%d enregistrement mis à jour (%s / %s)", nb, client.name, client.code);
        } catch (Exception e) {Utils.debugException(e);}
    }

    /**
     * Skips checkConnectionOK, so init must already have opened the Statement; errors are printed
     * rather than logged, leaving the cleared list empty or partial.
     */
    synchronized public static void getCommerciaux() {
        try {
            Commercial.commerciaux.clear();
            ResultSet rs = stmt.executeQuery(queryCommerciaux);
            while (rs.next()) {
                Commercial.commerciaux.add(new Commercial(rs.getString("CODE").trim(),
                                                          rs.getString("Initiale").trim()));
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Always returns a new list, which is empty when the document has no undelivered lines or the
     * query fails.
     */
    synchronized public static ArrayList<EbpLigneFacture> getLignesFacture(String id) {
        ArrayList<EbpLigneFacture> res = new ArrayList<EbpLigneFacture>();
        try {
            checkConnectionOK();
            String query = String.format(queryLignesFacture, sqlString(id));
            ResultSet rs = stmt.executeQuery(query);
            while (rs.next()) {
                res.add(new EbpLigneFacture(rs.getInt("qte"), rs.getString("codart"), rs.getString("descr"),
                                            rs.getFloat("PU"), rs.getFloat("remise"), rs.getFloat("total")));
            }
        } catch (Exception e) {Utils.debugException(e);}
        return res;
    }

    /**
     * typeDate, ht, ttc, type and order are inserted without quote doubling, so they must be
     * column names or SQL fragments; only client and rep are escaped.
     */
    synchronized public static ArrayList<EbpFacture> getDocuments(String typeDate, String ht, String ttc,
                                                                  String client, String type, String rep, String order) {
        ArrayList<EbpFacture> res = new ArrayList<EbpFacture>();
        try {
            checkConnectionOK();
            String query = String.format(queryDocuments, typeDate, ht, ttc, sqlString(client), type, sqlString(rep), order);
            ResultSet rs = stmt.executeQuery(query);
            while (rs.next()) {
                res.add(new EbpFacture(rs.getInt("type"), rs.getString("id"), rs.getString("number"),
                                       rs.getDate("date"), rs.getString("client"),
                                       rs.getFloat("ht"), rs.getFloat("ttc"), rs.getFloat("nonregle"), rs.getString("note"),
                                       Commercial.repOfColleague(rs.getString("REP").trim())));
            }
        } catch (Exception e) {Utils.debugException(e);}
        return res;
    }

    /**
     * Invoices: document types 2 and 3 for one customer pattern, any colleague, with full amounts
     * and newest first.
     */
    public static ArrayList<EbpFacture> getListFactures(String client) {
        return getDocuments("DocumentDate", "AmountVatExcluded", "AmountVatIncluded", client, "2,3", "%",
                            "order by date desc");
    }

    /**
     * Orders: type 8 for any customer and the current colleague, with remaining amounts to
     * deliver, ordered by delivery date ascending.
     */
    public static ArrayList<EbpFacture> getCommandes() {
        return getDocuments("DeliveryDate", "RemainingAmountToDeliverVatExcluded", "RemainingAmountToDeliver", "%", "8",
                            Commercial.getColleagueId(), "order by date");
    }

    /**
     * The caller's template must hold exactly one placeholder, for the colleague id, and return
     * the columns datefact, fact, client, rep, descr, qte and total. Unlike the other methods, rep
     * is passed to repOfColleague without trimming.
     */
    synchronized public static ArrayList<EbpLigneChallenge> getLignesChallenge(String queryChallenge) {
        ArrayList<EbpLigneChallenge> res = new ArrayList<EbpLigneChallenge>();
        try {
            checkConnectionOK();
            String query = String.format(queryChallenge, sqlString(Commercial.getColleagueId()));
            ResultSet rs = stmt.executeQuery(query);
            while (rs.next()) {
                res.add(new EbpLigneChallenge(rs.getDate("datefact"), rs.getString("fact"),
                                              rs.getString("client"), Commercial.repOfColleague(rs.getString("rep")),
                                              rs.getString("descr"), rs.getInt("qte"), rs.getFloat("total")));
            }
        } catch (Exception e) {Utils.debugException(e);}
        return res;
    }

    synchronized public static ArrayList<StockVoiture> getStockVoiture() {
        ArrayList<StockVoiture> res = new ArrayList<>();
        try {
            checkConnectionOK();
            // Config.user selects the storehouses, with "%" matching them all.
            ResultSet rs = stmt.executeQuery(String.format(queryStockVoiture, sqlString(Config.user)));
            while (rs.next()) {
                res.add(new StockVoiture(rs.getString("stock").trim(), rs.getString("ref").trim(), rs.getString("nom").trim(),
                                         rs.getInt("qte")));
            }
        } catch (Exception e) {Utils.debugException(e);}
        return res;
    }
}
