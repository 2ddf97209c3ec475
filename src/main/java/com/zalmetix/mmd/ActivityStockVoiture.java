/*
 * Lists the vehicle stock, read on a worker thread and shown through StockVoiture's adapter. Its
 * own menu button is disabled and given the green icon to mark the current screen.
 */
package com.zalmetix.mmd;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;

import com.zalmetix.mmd.data.SQLEBP;
import com.zalmetix.mmd.data.StockVoiture;

import java.util.ArrayList;

public class ActivityStockVoiture extends ActivityMMD {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_voiture);
        Button menu = findViewById(R.id.menu_stock);
        menu.setOnClickListener(null);
        menu.setBackground(getDrawable(R.mipmap.voiture_vert));
        new Thread(() -> {
            final ArrayList<StockVoiture> stockVoiture = SQLEBP.getStockVoiture();
            runOnUiThread(() -> {
                // The adapter is built on the UI thread because it is attached to a view.
                StockVoiture.AdapterStockVoiture adapter = new StockVoiture.AdapterStockVoiture(this, stockVoiture);

                ListView liste = findViewById(R.id.liste_contrats);
                liste.setAdapter(adapter);
            });
        }).start();

    }

}
