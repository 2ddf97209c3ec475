package com.zalmetix.mmd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Runs the app in Robolectric as a user would: waits for the app's background work, answers its
 * dialogs, opens the screen that the app starts and tells what a screen shows. The start and the
 * tests drive the app through it.
 */
public final class Host {

    private Host() {
    }

    /** Runs what the app's threads posted to the UI thread until condition holds (30 s at most). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("still waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static AlertDialog shownDialog(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && (title == null
                    ? shadowOf((AlertDialog) dialog).getView() instanceof EditText
                    : title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /**
     * Waits for the dialog with this title (any dialog with a field for null), types text into its
     * field and presses its Ok button.
     */
    public static void answer(String title, String text) {
        waitFor("the dialog " + title, () -> shownDialog(title) != null);
        AlertDialog dialog = shownDialog(title);
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app starts a screen of this class, then opens it as Android would. */
    public static <T extends Activity> T open(Class<T> screen) {
        waitFor(screen.getSimpleName(), () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            // a system screen (the permission request) is not the app's: pass it
            if (next != null && next.getComponent() == null) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return false;
            }
            return next != null && next.getComponent().getClassName().equals(screen.getName());
        });
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Presses the button that shows this text. */
    public static void press(Activity screen, String text) {
        View button = find(screen.findViewById(android.R.id.content), v -> v instanceof Button && text.contentEquals(((Button) v).getText()));
        if (button == null) throw new AssertionError("no button " + text + " on " + screen.getClass().getSimpleName());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the tree that passes the test, rows of lists left out. */
    public static View find(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        if (!(view instanceof ViewGroup) || view instanceof ListView) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    /** What the screen shows: its texts, the fields with their hints, and the rows of its lists. */
    public static String show(Activity screen) {
        List<String> lines = new ArrayList<>();
        show(screen.findViewById(android.R.id.content), lines);
        return String.join("\n", lines);
    }

    private static void show(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                List<String> row = new ArrayList<>();
                show(list.getAdapter().getView(i, null, list), row);
                lines.add("- " + String.join(" | ", row).replace("\n", " / "));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) show(group.getChildAt(i), lines);
        } else if (view instanceof EditText) {
            lines.add(((EditText) view).getHint() + " : " + ((EditText) view).getText());
        } else if (view instanceof TextView && !(view instanceof Button) && ((TextView) view).length() > 0) {
            lines.add(((TextView) view).getText().toString());
        }
    }
}
