package com.zalmetix.mmd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.zalmetix.mmd.stubs.CompanySite;
import com.zalmetix.mmd.stubs.EbpStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;

import jakarta.mail.internet.MimeMessage;

/**
 * The start: runs the app in Robolectric from InitApp and ActivitySplash against SONDES in
 * MariaDB, the EBP stand-in, the company site stand-in and a GreenMail mail server, types the initials (-Dinitiales, "%" by default) into the
 * first-run dialog and prints the contracts list once it shows. Then it takes the steps of
 * START_STEPS, one a line, as a user would, and prints the screen after each:
 * a button's text presses it (menu buttons too), "#n" opens the n-th row of the list,
 * "field=text" types into the field with that id (or picks that item of a spinner),
 * "=text" answers the dialog that asks for a text, "back" leaves the screen. Mails that reach
 * the mail server print too.
 * Run by scripts/start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private GreenMail mail;
    private int mailsShown;

    @Test
    public void start() throws Exception {
        EbpStandIn.start("ebp-data.sql");
        CompanySite.start(Paths.get(System.getProperty("stubs.dir"), "site"));
        mail = new GreenMail(new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
        mail.setUser("sender@company.example", "sender@company.example", "SMTP_PASSWORD_PLACEHOLDER");
        mail.start();
        screens.push(Robolectric.buildActivity(ActivitySplash.class).setup());
        Host.answer("Indiquez vos initiales", System.getProperty("initiales", "%"));
        Host.waitFor("the contracts list", () -> follow() instanceof ActivityListContrats
                && screens.peek().get().<ListView>findViewById(R.id.liste_contrats).getAdapter() != null);
        print("the splash");
        String steps = System.getenv("START_STEPS");
        for (String step : steps == null ? new String[0] : steps.split("\n")) {
            if (step.isEmpty()) continue;
            try {
                take(step.trim());
                print(step);
            } catch (Exception | AssertionError e) {
                System.out.println("=== step " + step + " not taken: " + e);
            }
        }
    }

    private void take(String step) {
        Activity screen = screens.peek().get();
        if (step.equals("back")) {
            screen.finish();
        } else if (step.startsWith("#")) {
            ListView list = (ListView) Host.find(screen.findViewById(android.R.id.content), v -> v instanceof ListView);
            int row = Integer.parseInt(step.substring(1)) - 1;
            View open = list.getAdapter().getView(row, null, list).findViewById(R.id.open_contrat);
            if (open != null) open.performClick();
            else shadowOf(list).performItemClick(row);
        } else if (step.startsWith("=")) {
            Host.answer(null, step.substring(1));
        } else if (step.contains("=")) {
            View field = screen.findViewById(screen.getResources().getIdentifier(step.substring(0, step.indexOf('=')), "id", screen.getPackageName()));
            String text = step.substring(step.indexOf('=') + 1);
            if (field instanceof Spinner) {
                Spinner spinner = (Spinner) field;
                for (int i = 0; i < spinner.getCount(); i++) if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) spinner.setSelection(i);
            } else {
                ((EditText) field).setText(text);
            }
        } else {
            Host.press(screen, step);
        }
        settle();
    }

    /** Lets the app's threads work a while, then follows the screens it opened or closed. */
    private void settle() {
        long end = System.currentTimeMillis() + 1500;
        Host.waitFor("the app", () -> System.currentTimeMillis() > end);
        follow();
    }

    /** Opens the screens that the app started and leaves those it finished; gives the one in front. */
    @SuppressWarnings("unchecked")
    private Activity follow() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(BuildConfig.APPLICATION_ID)) {
                screens.peek().pause();
                try {
                    screens.push(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup());
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                settle();
            } else if (next.getPackage() == null || !next.getPackage().startsWith("org.robolectric")) {
                System.out.println("started: " + next + (next.getExtras() == null ? "" : " " + next.getExtras()));
            }
        }
        while (screens.size() > 1 && screens.peek().get().isFinishing()) {
            screens.pop().pause().stop().destroy();
            screens.peek().resume();
            settle();
        }
        return screens.peek().get();
    }

    private void print(String after) throws Exception {
        Activity screen = screens.peek().get();
        System.out.println("=== " + screen.getClass().getSimpleName() + " (after " + after + "; user " + Config.user + ")\n" + Host.show(screen));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage());
            }
        }
        MimeMessage[] mails = mail.getReceivedMessages();
        for (; mailsShown < mails.length; mailsShown++) {
            System.out.println("mail received by the mail server:\n" + GreenMailUtil.getWholeMessage(mails[mailsShown]));
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("message: " + ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }
}
