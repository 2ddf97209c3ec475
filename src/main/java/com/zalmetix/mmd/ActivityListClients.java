/*
 * Clients screen: lists EbpClient.ebpClients with a filter box and no voir-tout switch, so the
 * filter uses the box text alone.
 */
package com.zalmetix.mmd;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;

import com.zalmetix.mmd.data.EbpClient;

public class ActivityListClients extends ActivityMMD {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_clients);
        Button menu = findViewById(R.id.menu_clients);
        // The screen's own menu button is disabled and shown green, marking where the user is.
        menu.setOnClickListener(null);
        menu.setBackground(getDrawable(R.mipmap.clients_vert));

        // the clients are loaded by the splash screen
        EbpClient.AdapterClient adapter = new EbpClient.AdapterClient(this, EbpClient.ebpClients);
        ListView liste = findViewById(R.id.liste_clients);
        liste.setAdapter(adapter);
        filtreListe(adapter, null);
    }
}
