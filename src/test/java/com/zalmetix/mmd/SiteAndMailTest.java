package com.zalmetix.mmd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;
import com.zalmetix.mmd.stubs.CompanySite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import jakarta.mail.internet.MimeMessage;

public class SiteAndMailTest extends AppTestBase {
    /**
     * Folder served by default; its releases.json and mmd-2.06.apk are what the release tests
     * expect.
     */
    static final Path SITE = Paths.get(System.getProperty("stubs.dir"), "site");
    CompanySite site;
    GreenMail mail;

    @Before
    public void servers() throws Exception {
        site = CompanySite.start(SITE);
        // The app's debug mail must reach this server, and stopping it makes the next send fail.
        mail = new GreenMail(new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
        mail.setUser("sender@company.example", "sender@company.example", "SMTP_PASSWORD_PLACEHOLDER");
        mail.start();
    }

    @After
    public void stopServers() throws Exception {
        site.close();
        mail.stop();
    }

    /** Restarts the site with these releases in place of stubs/site's. */
    private void serveOnly(String releases) throws Exception {
        // The old site is closed first because the new one binds the same port 443. latest.php
        // then picks the highest num from these releases alone.
        site.close();
        Path dir = Files.createTempDirectory("site");
        Files.write(dir.resolve("releases.json"), releases.getBytes());
        site = CompanySite.start(dir);
    }

    private static String text(ActivityMMD screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void challengeCountsEachRepsSalesFromTheSitesQuery() throws Exception {
        // Only invoices F1 and F2 (type 2) show in the expected rows. The Port line of D1 and the
        // type-3 document A3, with its negative line, are left out.
        ebp("INSERT INTO Colleague VALUES ('COL1', 'AB'), ('COL2', 'CD')",
                "INSERT INTO SaleDocument (Id, DocumentType, DocumentNumber, DocumentDate, CustomerName, ColleagueId) VALUES"
                        + " ('D1', 2, 'F1', '2026-03-02', 'Cabinet Martin', 'COL1'), ('D2', 2, 'F2', '2026-03-05', 'Clinique', 'COL2'),"
                        + " ('D3', 3, 'A3', '2026-03-06', 'Clinique', 'COL2')",
                "INSERT INTO SaleDocumentLine (DocumentId, ItemId, DescriptionClear, RealQuantity, NetAmountVatIncluded) VALUES"
                        + " ('D1', 'SA', 'Sonde A', 2, 600), ('D1', 'X1', 'Port', 1, 15), ('D2', 'SB', 'Sonde B', 1, 45),"
                        + " ('D3', 'SB', 'Sonde B', -1, -45)");
        // The initials "%" cover every rep, so both AB's and CD's sales are listed.
        ActivityChallenge screen = fromMenu("%", R.id.menu_challenge, ActivityChallenge.class);

        assertEquals(Arrays.asList("AB : 2   Sonde A |  600.00 € /   02/03/2026 : F1 /   Cabinet Martin",
                "CD : 1   Sonde B |   45.00 € /   05/03/2026 : F2 /   Clinique"), rows(screen, R.id.liste_ventes, 2));
        assertEquals("Challenge sondes", text(screen, R.id.titre));
        String desc = text(screen, R.id.desc);
        // Totals: 2 + 1 = 3 sales and 600 + 45 = 645.00€. The 15 of the Port line and the -45 of
        // A3 are not added in.
        assertTrue(desc, desc.startsWith("Chaque sonde facturée compte.\n3 ventes / 645.00€\n")
                && desc.contains("\nAB : 2 ventes / 600.00€") && desc.contains("\nCD : 1 ventes / 45.00€"));
    }

    @Test
    public void newerReleaseIsShownDownloadedAndHandedToTheInstaller() throws Exception {
        ActivityConfiguration screen = fromMenu("AB", R.id.menu_config, ActivityConfiguration.class);
        // The release check runs in the background, so the wait ends only once the message is
        // filled.
        Host.waitFor("the release", () -> text(screen, R.id.text_maj).length() > 0);
        // The release notes follow the version number, one per line.
        assertEquals("Une version plus récente est disponible : 2.06\nCarnet de commandes : totaux par commercial\n"
                + "Relance : liste des factures non réglées", text(screen, R.id.text_maj));

        Host.press(screen, "Télécharger");
        // A progress dialog is up while the file downloads.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Host.waitFor("the install button", () -> screen.findViewById(R.id.install).getVisibility() == View.VISIBLE);
        File apk = new File(screen.getFilesDir(), "newapk/mmd-2.06.apk");
        // The downloaded file must be, byte for byte, the APK that the site serves.
        assertArrayEquals(Files.readAllBytes(SITE.resolve("mmd-2.06.apk")), Files.readAllBytes(apk.toPath()));

        Host.press(screen, "Installer");
        // Installer starts an INSTALL_PACKAGE intent that gives the APK as a content URI of the
        // app's file provider, not as a file path.
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.getAction());
        assertEquals("content://com.zalmetix.mmd.fileprovider/newapk/mmd-2.06.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void cancelledDownloadKeepsNeitherTheFileNorTheInstallButton() throws Exception {
        // the release's package is held after its headers until the dialog is cancelled: the download is under way then
        CountDownLatch cancelled = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back below for the release URL.
        HttpServer held = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        held.createContext("/mmd/", exchange -> {
            byte[] apk = Files.readAllBytes(SITE.resolve("mmd-2.06.apk"));
            // The headers go out with the full length, then the body waits on the latch, so the
            // app is mid-download when the dialog is cancelled.
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream body = exchange.getResponseBody()) {
                cancelled.await();
                body.write(apk);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        // A pooled executor runs the held handler on its own thread, so the server is not blocked
        // while the body waits.
        held.setExecutor(Executors.newCachedThreadPool());
        held.start();
        // Plain http to held's port under the site's host name. num 20600 stands with version
        // 2.06, so the release is offered as newer.
        serveOnly("[{\"num\": 20600, \"versionName\": \"2.06\", \"url\": \"http://www.company.example:"
                + held.getAddress().getPort() + "/mmd/mmd-2.06.apk\", \"releaseNotes\": []}]");

        ActivityConfiguration screen = fromMenu("AB", R.id.menu_config, ActivityConfiguration.class);
        Host.waitFor("the release", () -> text(screen, R.id.text_maj).length() > 0);
        Host.press(screen, "Télécharger");
        // Back cancels the progress dialog before any byte of the body is sent; the latch is
        // released only afterwards, so the transfer can then end.
        ShadowDialog.getLatestDialog().onBackPressed();
        cancelled.countDown();

        // Waits until no thread runs a frame whose method name starts with lambda$download, that
        // is, until the download code has returned.
        Host.waitFor("the end of the download", () -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getMethodName().startsWith("lambda$download")));
        Host.waitFor("the screen", () -> true);
        // After a cancel, the install button stays hidden and the partial file is removed.
        assertEquals(View.GONE, screen.findViewById(R.id.install).getVisibility());
        assertFalse(new File(screen.getFilesDir(), "newapk/mmd-2.06.apk").exists());
        // held is stopped last, once the download thread has ended.
        held.stop(0);
    }

    @Test
    public void releaseThatIsNotNewerLeavesTheAppUpToDate() throws Exception {
        // A single release with num 20501 and url "x". The app must not count it as newer, so the
        // url is never offered for download.
        serveOnly("[{\"num\": 20501, \"versionName\": \"2.05a\", \"url\": \"x\", \"releaseNotes\": []}]");

        ActivityConfiguration screen = fromMenu("AB", R.id.menu_config, ActivityConfiguration.class);
        Host.waitFor("the release", () -> text(screen, R.id.text_maj).length() > 0);
        assertEquals("Version à jour : 2.05a", text(screen, R.id.text_maj));
        // The download button is hidden when the app is up to date.
        assertEquals(View.GONE, screen.findViewById(R.id.download).getVisibility());
    }

    @Test
    public void debugMailReachesTheDeveloperAndAFailureIsSaid() throws Exception {
        ActivityConfiguration screen = fromMenu("AB", R.id.menu_config, ActivityConfiguration.class);
        ((EditText) screen.findViewById(R.id.debug_text)).setText("la liste des prêts est vide");
        // The debug text goes by SMTPS to GreenMail, and a toast reports the result.
        Host.press(screen, "Envoyer le debug");

        Host.waitFor("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Message envoyé avec succès", ShadowToast.getTextOfLatestToast());
        // The message is looked up by the domain of its recipient.
        MimeMessage received = mail.getReceivedMessagesForDomain("mail.example")[0];
        assertEquals("noreply@company.example", received.getFrom()[0].toString());
        assertEquals("dev@mail.example", received.getAllRecipients()[0].toString());
        // The body is quoted-printable, so ê appears as =C3=AA, its two UTF-8 bytes.
        assertTrue(GreenMailUtil.getBody(received).contains("la liste des prêts est vide".replace("ê", "=C3=AA")));

        // With the mail server stopped and the last toast cleared, the next send must fail and a
        // fresh toast is awaited.
        mail.stop();
        ShadowToast.reset();
        Host.press(screen, "Envoyer le debug");
        Host.waitFor("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Erreur envoi mail", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void activationCommandSetsAndStoresTheInitialsAndNothingElse() {
        ActivityConfiguration screen = fromMenu("AB", R.id.menu_config, ActivityConfiguration.class);
        ((EditText) screen.findViewById(R.id.commande)).setText("code=99");
        // A command other than user= leaves the initials as they were.
        Host.press(screen, "Activer");
        assertEquals("AB", Config.user);

        ((EditText) screen.findViewById(R.id.commande)).setText("user=XY");
        Host.press(screen, "Activer");
        assertEquals("XY", Config.user);
        // The new initials are also stored under "user" in the MMDSettings preferences, so they
        // outlast the running app.
        assertEquals("XY", screen.getSharedPreferences("MMDSettings", Context.MODE_PRIVATE).getString("user", null));
    }
}
