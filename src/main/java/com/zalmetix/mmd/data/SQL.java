/*
 * Gives the app's data classes static access to one MySQL database through a single shared
 * Connection and Statement. Each query or update first calls checkConnectionOK, which reconnects
 * through init if the link is no longer valid. When init fails with an access-denied error, it
 * asks the user for a new code in a dialog and retries. On any other failure it shows an alert and
 * ends the process. Read methods turn rows into Contrat, Sonde, SAV, Pret and nested value objects
 * and return whatever was collected before an error. Write methods bind parameters and cut text
 * with SQLformat to fixed column lengths.
 */
package com.zalmetix.mmd.data;

import android.app.AlertDialog;
import android.widget.EditText;

import com.zalmetix.mmd.ActivityMMD;
import com.zalmetix.mmd.Config;
import com.zalmetix.utils.Utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Semaphore;

public abstract class SQL {
    /**
     * One connection and one statement are shared by every static method. A new ResultSet from
     * stmt closes the previous one, so these calls are not meant to overlap on different threads.
     */
    private static Connection con = null;
    public static String connectionUrl =
            "jdbc:mysql://db.example:1978/SONDES";
    private static Statement stmt;

    /**
     * Templates with %s or %d are filled by String.format with a contract ref or a year.
     * queryDdeSonde instead uses JDBC placeholders bound in ddeSonde.
     */
    static String queryContrats = "select *, (select sum(QTE) from STOCK S where S.CONTRAT = C.REF) as stock from CONTRATS C where CLOTURE is null order by MODIF ";
    static String queryStockContrat = "SELECT REF, QTE FROM SONDES S left join STOCK ST on S.REF = ST.SONDE and ST.CONTRAT = '%s'";
    static String queryMvtContrat = "SELECT * FROM MVTSTOCK WHERE CONTRAT = '%s' and YEAR(DATE) > %d order by DATE";
    static String querySondes = "SELECT *, (SELECT sum(QTE) FROM STOCK ST where ST.SONDE = S.REF) as deporte from SONDES S";
    static String queryGetCreditContrat = "SELECT * from MVTCREDIT where CONTRAT = '%s' and YEAR(DATE) > %d ORDER BY DATE";
    static String queryDdeSonde = "INSERT INTO DEMANDES values (null, CURDATE(), ?, ?, ?, ?, ?)";
    static String queryDdeContrat = "SELECT * from DEMANDES where CONTRAT = '%s'";

    /**
     * The password sent here is built from Config.code, so a new code saved by askCode changes
     * what the retry sends.
     */
    public static void init(){
        try {
            con = DriverManager.getConnection(connectionUrl, "mmd","<password-prefix>"+ Config.code);
            stmt = con.createStatement();
        }
        catch(Exception e) {
            Semaphore s = new Semaphore(0);
            if (e.toString().contains("Access denied for user")) {
                // The dialog has to be built on the UI thread, while this thread waits in acquire.
                // init therefore depends on running off the UI thread, where the dialog's
                // listeners can release the semaphore.
                ActivityMMD.current.runOnUiThread(() -> askCode(s));

                try {
                    // plusieurs permis libérés = nouveau code saisi, on retente la connexion
                    s.acquire();
                    // OK releases 5 permits and cancel releases 1. After acquire takes one, any
                    // permits left mean a new code was entered, so init calls itself again.
                    // Cancelling falls through to the alert and exit.
                    if (s.availablePermits() > 0){
                        init();
                        return;
                    }
                }
                catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
            // Reached for any non-access error and for a cancelled code dialog. The process then
            // exits with status 0.
            Utils.smallAlerte("Erreur de connexion à la base : "+e);
            e.printStackTrace();
            System.exit(0);
        }
    }

    /**
     * The semaphore passed in is the one init is waiting on. Releasing it is the only way init can
     * continue.
     */
    private static void askCode(Semaphore s) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ActivityMMD.current);

        alert.setTitle("Accès interdit à la base");
        alert.setMessage("Merci de saisir un nouveau code");

        // Set an EditText view to get user input
        final EditText input = new EditText(ActivityMMD.current);
        alert.setView(input);

        alert.setPositiveButton("Ok",  (dialog, whichButton) -> {
            Config.setCode(input.getText().toString());
            s.release(5);
        });

        alert.setOnCancelListener(e -> s.release());

        alert.show();
    }

    /**
     * A timeout of 0 in isValid means the check waits with no time limit. Close errors are
     * ignored, including the one from a null con on first use, so init always runs when the check
     * fails.
     */
    public static void checkConnectionOK() {
        boolean ok = false;
        try {
            ok = (con != null && con.isValid(0));
        }
        catch (Exception e){
            /*nothing*/
        }
        if (!ok) {
            Utils.smallAlerte("reinit SQL connection (base sondes)");
            try {
                stmt.close();
            }
            catch (Exception e) {}
            try {
                con.close();
            }
            catch (Exception e) {}
            init();
        }
    }

    /**
     * Rows come back ordered by MODIF and only for contracts where CLOTURE is null. Each row also
     * carries its total STOCK quantity as "stock".
     */
    public static ArrayList<Contrat> getContrats() {
        ArrayList<Contrat> contrats = new ArrayList<>();

        try {
            checkConnectionOK();
            ResultSet rs = stmt.executeQuery(queryContrats);
            while (rs.next()) {
                // getDouble would turn SQL NULL into 0.0, so getObject is checked first to keep a
                // missing PUSONDE as a null Double.
                Double PUSonde = rs.getObject("PUSONDE") != null ? rs.getDouble("PUSONDE") : null;
                Contrat c = new Contrat(rs.getString("REF").trim(), rs.getString("NOM").trim(),
                        rs.getString("CODEMDT").trim(), rs.getString("CODECLT").trim(),
                        rs.getDouble("CREDIT"), rs.getDouble("REMU1"), rs.getDouble("REMU2"), PUSonde,
                        rs.getDate("MODIF"), rs.getDate("CLOTURE"), rs.getInt("stock")
                );
                // User "%" sees every contract. Any other user keeps only contracts whose rep
                // equals their name, and this filter runs here in the app, not in the query.
                if (!Config.user.equals("%") && !c.rep.equals(Config.user)) continue;
                contrats.add(c);
            }
        } catch (Exception e) {
            Utils.debugException(e);
        }

        return contrats;
    }

    public static class Stock {
        public String refSonde;
        public Contrat contrat;
        public int stock;

        public Stock(String refSonde, Contrat contrat, int stock) {
            this.refSonde = refSonde;
            this.contrat = contrat;
            this.stock = stock;
        }

    }


    /**
     * The left join returns every SONDES reference, even those with no STOCK row for this
     * contract. In that case QTE is NULL and getInt returns 0, so the list covers all references
     * and shows zero where nothing is held.
     */
    public static ArrayList<Stock> getStockContrat(Contrat contrat) {
        ArrayList<Stock> res = new ArrayList<>();
        try {
            checkConnectionOK();
            String query = String.format(queryStockContrat, contrat.ref);

            ResultSet rs = stmt.executeQuery(query);

            while (rs.next()) {
                res.add(new Stock(rs.getString("REF").trim(), contrat, rs.getInt("QTE")));
            }
        }
        catch (Exception e) {
            Utils.debugException(e);
        }

        return res;
    }

    /**
     * The raison codes 0 to 5 match the values stored in MVTSTOCK.RAISON.
     */
    public static class MvtStock {
        public final static int achat = 0;
        public final static int ecart = 1;
        public final static int defectueuse = 2;
        public final static int ventedirecte = 3;
        public final static int depot = 4;
        public final static int vente = 5;

        public Sonde  sonde;
        public Contrat contrat;
        public int qte;
        public Date date;
        public int raison;
        public String libelle;

        public MvtStock(Sonde sonde, Contrat contrat, int qte, Date date, int raison, String libelle) {
            this.sonde = sonde;
            this.contrat = contrat;
            this.qte = qte;
            this.date = date;
            this.raison = raison;
            this.libelle = libelle;
        }

        public String getRaison() {
            switch (raison) {
                case achat : return "Achat";
                case ecart : return "Ecart";
                case defectueuse : return "Defectueuse";
                case ventedirecte : return "Vente Directe";
                case depot : return "Depot";
                case vente : return "Vente";
                default: return "???";
            }
        }

        @Override
        public String toString() {
            // Example layout: date, quantity padded to 3 characters, reason label, sonde name and
            // libelle. It prints "sonde ???" when the reference did not resolve to a Sonde.
            return String.format("%s %3d %s %s %s", Utils.frenchDateFormat.format(date), qte, getRaison(), sonde == null? "sonde ???" : sonde.name, libelle);
        }
    }

    /**
     * Keeps only rows whose year is strictly greater than Config.getAffYear(), so rows from that
     * year itself are left out. The query sorts oldest first.
     */
    public static ArrayList<MvtStock> getMvtContrat(Contrat contrat) {
        ArrayList<MvtStock> res = new ArrayList<>();
        try {
            checkConnectionOK();
            String query = String.format(queryMvtContrat, contrat.ref, Config.getAffYear());

            ResultSet rs = stmt.executeQuery(query);

            while (rs.next()) {
                Sonde sonde = Sonde.getSondeByRef(rs.getString("SONDE").trim());
                res.add(new MvtStock(sonde, contrat, rs.getInt("QTE"), rs.getDate("DATE"), rs.getInt("RAISON"), rs.getString("LIBELLE").trim()));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Reversing the date-sorted rows puts the newest movement first.
        Collections.reverse(res);

        return res;
    }

    public static ArrayList<Sonde> getSondes() {
        ArrayList<Sonde> sondes = new ArrayList<>();
        try {
            checkConnectionOK();
            ResultSet rs = stmt.executeQuery(querySondes);

            // "deporte" is the total STOCK quantity for this reference across all contracts, read
            // next to the SONDES stock column.
            while (rs.next()) {
                sondes.add(new Sonde(rs.getString("REF").trim(), rs.getString("NOM").trim(), rs.getInt("STOCK"), rs.getDouble("PU"), rs.getInt("deporte")));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return sondes;
    }

    public static class MvtCredit {
        final static public int vente = 0;
        final static public int facture = 1;

        public Contrat contrat;
        public Date date;
        public double montant;
        public String libelle;
        public int raison;

        public MvtCredit(Contrat contrat, Date date, double montant, String libelle, int raison) {
            this.contrat = contrat;
            this.date = date;
            this.montant = montant;
            this.libelle = libelle;
            this.raison = raison;
        }

        @Override
        public String toString() {
            // %+7.2f always prints a sign, so credits and debits can be told apart. For example,
            // 12.5 prints as " +12.50€".
            return String.format("%s %+7.2f€ %s", Utils.frenchDateFormat.format(date), montant, libelle);
        }
    }

    public static ArrayList<MvtCredit> getCreditContrat(Contrat contrat) {
        ArrayList<MvtCredit> res = new ArrayList<>();
        try {
            checkConnectionOK();
            String query = String.format(queryGetCreditContrat, contrat.ref, Config.getAffYear());

            ResultSet rs = stmt.executeQuery(query);

            while (rs.next()) {
                res.add(new MvtCredit(contrat, rs.getDate("DATE"), rs.getDouble("MONTANT"), rs.getString("LIBELLE").trim(), rs.getInt("RAISON")));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        Collections.reverse(res);

        return res;
    }

    /**
     * The first column is inserted as null and the date is taken from the server's CURDATE().
     * poste is stored as 1 or 0. The method returns true only when exactly one row was inserted,
     * and false on any exception.
     */
    public static boolean ddeSonde(Contrat contrat, Sonde sonde, int qte, String libelle, boolean poste) {
        try {
            checkConnectionOK();
            try (PreparedStatement ps = con.prepareStatement(queryDdeSonde)) {
                ps.setString(1, contrat.ref);
                ps.setString(2, sonde.ref);
                ps.setInt(3, qte);
                ps.setString(4, libelle);
                ps.setInt(5, poste?1:0);

                return ps.executeUpdate() == 1;
            }
        } catch (Exception e) {
            // The libelle is cut to 39 characters by SQLformat's 40 limit, which keeps the log
            // line short.
            Utils.debugLine("erreur dde %d %s pour %s (poste %b) : %s", qte, sonde.name, contrat.name, poste, SQLformat(libelle));
            e.printStackTrace();
            return false;
        }
    }

    public static class Demande {
        public Date date;
        public Contrat contrat;
        public Sonde sonde;
        public int qte;
        public String libelle;
        public boolean poste;

        public Demande(Date date, Contrat contrat, Sonde sonde, int qte, String libelle, boolean poste) {
            this.date = date;
            this.contrat = contrat;
            this.sonde = sonde;
            this.qte = qte;
            this.libelle = libelle;
            this.poste = poste;
        }
    }

    public static ArrayList<Demande> getDdeContrat(Contrat contrat) {
        ArrayList<Demande> res = new ArrayList<>();
        try {
            checkConnectionOK();
            String query = String.format(queryDdeContrat, contrat.ref);

            ResultSet rs = stmt.executeQuery(query);

            while (rs.next()) {
                // POSTE is read back as true only when it is exactly 1, which mirrors how ddeSonde
                // writes it.
                res.add(new Demande(rs.getDate("DATE"), contrat, Sonde.getSondeByRef(rs.getString("SONDE").trim()), rs.getInt("QTE"), rs.getString("LIBELLE").trim(), rs.getInt("POSTE") == 1));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The query has no ORDER BY, so this only reverses whatever order the server returned.
        Collections.reverse(res);

        return res;
    }

    /**
     * Strings shorter than max come back unchanged. Any other string is cut to max-1 characters:
     * with max 40, a 40-character string becomes 39 characters and a 39-character string is kept.
     */
    public static String SQLformat(String s, int max) {
        if (s.length() < max) return s;
        return s.substring(0, max-1);
    }

    public static String SQLformat(String s) {
        return SQLformat(s, 40);
    }

    /**
     * Config.user is used as a LIKE pattern on COM, so "%" returns every rep's records. Rows are
     * sorted by DATEMODIF, oldest first.
     */
    public static ArrayList<SAV> getSavs() {
        ArrayList<SAV> savs = new ArrayList<>();
        try {
            checkConnectionOK();
            ResultSet rs = stmt.executeQuery(String.format("select * from SAV where COM like '%s' order by DATEMODIF",Config.user));

            while (rs.next()) {
                savs.add(new SAV(rs.getInt("CLE"), rs.getDate("DATECREATION"),
                        rs.getString("CODECLT"), rs.getString("COM").trim(), rs.getInt("ETAT"),
                        rs.getDate("DATEMODIF"), rs.getString("FOURNISSEUR").trim(), rs.getString("PRODUIT").trim(),
                        rs.getString("NUM_SERIE").trim(), rs.getString("NOMCONTACT").trim(), rs.getString("TELCONTACT").trim(),
                        rs.getString("MAILCONTACT").trim())
                );
            }
        } catch (Exception e) {
            Utils.debugException(e);
        }

        return savs;
    }

    /**
     * The chunks that ajouteCommentaire writes are joined again in insertion (CLE) order, with
     * nothing between them, so the full text is rebuilt as it was typed.
     */
    public static String getCommentairesSav(SAV sav) {
        StringBuilder res = new StringBuilder();
        try {
            checkConnectionOK();
            ResultSet rs = stmt.executeQuery(String.format("select MSG from MSG_SAV where CLESAV = %d order by CLE", sav.cle));

            while (rs.next()) {
                res.append(rs.getString("MSG"));
            }
        }
        catch (Exception e) {
            Utils.debugException(e);
        }

        return res.toString();
    }

    /**
     * The server sets datemodif to today, which resets the colour that getColor shows. Each text
     * field is cut to its column length before binding.
     */
    public static void saveSav(SAV sav) {
        try {
            checkConnectionOK();
            try (PreparedStatement ps = con.prepareStatement("update SAV set etat = ?, datemodif = curdate(), fournisseur = ?, produit = ?, num_serie = ?, NOMCONTACT = ?, TELCONTACT = ?, MAILCONTACT = ? where cle = ?")) {
                ps.setInt(1, sav.etat);
                ps.setString(2, SQLformat(sav.fournisseur, 60));
                ps.setString(3, SQLformat(sav.produit, 45));
                ps.setString(4, SQLformat(sav.numSerie, 20));
                ps.setString(5, SQLformat(sav.nomContact, 45));
                ps.setString(6, SQLformat(sav.telContact, 15));
                ps.setString(7, SQLformat(sav.mailContact, 45));
                ps.setInt(8, sav.cle);
                ps.executeUpdate();
            }
        }
        catch (Exception e) {
            Utils.debugException(e);
        }

    }

    /**
     * One prepared statement is reused for each chunk. For example, 250 characters become 3 rows:
     * 0–100, 100–200 and 200–250. An empty comment inserts nothing.
     */
    public static void ajouteCommentaire(SAV sav, String commentaire) {
        try {
            checkConnectionOK();

            // le commentaire est enregistré par morceaux de 100 caractères
            try (PreparedStatement ps = con.prepareStatement("INSERT into MSG_SAV (CLESAV, MSG) values (?, ?)")) {
                for (int pos = 0; pos < commentaire.length(); pos += 100) {
                    ps.setInt(1, sav.cle);
                    ps.setString(2, commentaire.substring(pos, Math.min(commentaire.length(), pos + 100)));
                    ps.executeUpdate();
                }
            }
        }
        catch (Exception e) {
            Utils.debugException(e);
        }
    }

    /**
     * The SAV row is inserted first so its generated key can be read back. Any comment is then
     * stored under that key.
     */
    public static void createSAV(EbpClient client, int etat, String fournisseur, String produit, String numserie, String nomContact, String telContact, String mailContact, String comment) {
        try {
            checkConnectionOK();

            int cle;
            try (PreparedStatement psSav = con.prepareStatement("insert into SAV  (DATECREATION, CODECLT, COM, ETAT, DATEMODIF, FOURNISSEUR, PRODUIT, NUM_SERIE, NOMCONTACT, TELCONTACT, MAILCONTACT) values (curdate(), ?, ?, ?, curdate(), ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
                psSav.setString(1, client.code);
                psSav.setString(2, client.rep);
                psSav.setInt(3, etat);
                psSav.setString(4, SQLformat(fournisseur, 60));
                psSav.setString(5, SQLformat(produit, 45));
                psSav.setString(6, SQLformat(numserie, 20));
                psSav.setString(7, SQLformat(nomContact, 45));
                psSav.setString(8, SQLformat(telContact, 15));
                psSav.setString(9, SQLformat(mailContact, 45));

                psSav.executeUpdate();
                // RETURN_GENERATED_KEYS in prepareStatement is what makes the new cle available
                // here.
                ResultSet keys = psSav.getGeneratedKeys();
                keys.next();
                cle = keys.getInt(1);
            }

            if (!comment.isEmpty()) {
                Date today = new Date();
                // ajouteCommentaire reads only cle, so the other fields just fill the constructor.
                // The two line separators added at the end keep this text apart from later
                // comments, because getCommentairesSav joins chunks with nothing between them.
                ajouteCommentaire(new SAV(cle, today, client.code, client.rep, etat, today, fournisseur, produit, numserie,
                        nomContact, telContact, mailContact), comment + String.format("%n%n"));
            }
        }
        catch (Exception e) {
            Utils.debugException(e);
        }
    }

    /**
     * Each row is turned into a Pret by its own ResultSet constructor. Filtering by rep uses the
     * same LIKE rule as getSavs.
     */
    public static ArrayList<Pret> getPrets() {
        ArrayList<Pret> prets = new ArrayList<>();
        try {
            checkConnectionOK();
            ResultSet rs = stmt.executeQuery(String.format("select * from PRET where COM like '%s' order by CREATION", Config.user));

            while (rs.next()) {
                prets.add(new Pret(rs));
            }
        } catch (Exception e) {
            Utils.debugException(e);
        }

        return prets;
    }

    /**
     * Only client, produit and commentaire change here, each cut to 45, 45 or 200 by SQLformat.
     */
    public static void savePret(Pret pret) {
        try {
            checkConnectionOK();
            try (PreparedStatement ps = con.prepareStatement("update PRET set client = ?, produit = ?, commentaire = ? where cle = ?")) {
                ps.setString(1, SQLformat(pret.client, 45));
                ps.setString(2, SQLformat(pret.produit, 45));
                ps.setString(3, SQLformat(pret.commentaire, 200));
                ps.setInt(4, pret.cle);
                ps.executeUpdate();
            }
        }
        catch (Exception e) {
            Utils.debugException(e);
        }
    }

    /**
     * Marks the loan as returned today, using the server's current date.
     */
    public static void retourPret(Pret pret) {
        try {
            String query = String.format("update PRET set retour = curdate() where cle = %d", pret.cle);
            checkConnectionOK();
            stmt.executeUpdate(query);
        }
        catch (Exception e) {
            Utils.debugException(e);
        }
    }

    public static void createPret(Pret pret) {
        try {
            checkConnectionOK();
            try (PreparedStatement ps = con.prepareStatement("insert into PRET (CREATION, COM, CLIENT, PRODUIT, COMMENTAIRE) values (curdate(), ?, ?, ?, ?)")) {
                ps.setString(1, pret.rep);
                ps.setString(2, pret.client);
                ps.setString(3, pret.produit);
                ps.setString(4, pret.commentaire);

                ps.executeUpdate();
            }
        }
        catch (Exception e) {
            Utils.debugException(e);
        }
    }
}
