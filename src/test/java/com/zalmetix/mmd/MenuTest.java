/*
 * Walks over all eight screens. On each, it clicks all eight menu buttons and checks that every
 * other button starts its screen, while the screen's own button starts nothing and shows its green
 * icon. SCREENS, BUTTONS and GREEN are parallel: the same index names a screen, its menu button
 * and its green icon.
 */
package com.zalmetix.mmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

public class MenuTest extends AppTestBase {
    static final List<Class<? extends Activity>> SCREENS = Arrays.asList(ActivityListContrats.class, ActivityListClients.class,
            ActivityListSAV.class, ActivityListPrets.class, ActivityStockVoiture.class, ActivityCommandes.class,
            ActivityChallenge.class, ActivityConfiguration.class);
    static final int[] BUTTONS = {R.id.menu_contrats, R.id.menu_clients, R.id.menu_sav, R.id.menu_prets, R.id.menu_stock,
            R.id.menu_commandes, R.id.menu_challenge, R.id.menu_config};
    static final int[] GREEN = {R.mipmap.contrats_vert, R.mipmap.clients_vert, R.mipmap.sav_vert, R.mipmap.prets_vert,
            R.mipmap.voiture_vert, R.mipmap.commandes_vert, R.mipmap.challenge_vert, R.mipmap.configuration_vert};

    @Test
    public void everyScreensMenuOpensEachOtherScreenAndShowsItsOwnButtonGreenAndIdle() {
        for (int s = 0; s < SCREENS.size(); s++) {
            Activity screen = Robolectric.buildActivity(SCREENS.get(s)).setup().get();
            for (int b = 0; b < BUTTONS.length; b++) {
                View button = screen.findViewById(BUTTONS[b]);
                button.performClick();
                // Reading the next started intent uses it up, so each click is checked on its own.
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (b == s) {
                    // The screen's own button starts no activity and shows its green mipmap.
                    assertNull(SCREENS.get(s).getSimpleName(), started);
                    assertEquals(GREEN[s], shadowOf(button.getBackground()).getCreatedFromResId());
                } else {
                    assertEquals(SCREENS.get(b).getName(), started.getComponent().getClassName());
                }
            }
        }
    }
}
