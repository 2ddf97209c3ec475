package com.zalmetix.mmd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filterable;

/**
 * Base of every screen: keeps the screen in front in current, reads and fills the edit fields,
 * and opens the screens of the menu bar.
 */
public class ActivityMMD extends Activity {

    public static ActivityMMD current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = this;
    }

    public String readEditText(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }

    // fills the field with value only when the field is still empty
    public void updateEditTextIfEmpty(int id, String value) {
        EditText editText = findViewById(id);
        if (value != null && editText.getText().toString().isEmpty()) editText.setText(value);
    }

    /**
     * Filters the adapter with the text of the filter box, now and each time it changes. With a
     * voirTout switch the text is preceded by '1' (switch on: every row) or '0'.
     */
    protected void filtreListe(Filterable adapter, CompoundButton voirTout) {
        EditText filtre = findViewById(R.id.filtre);
        Runnable filtrer = () -> adapter.getFilter().filter(
                (voirTout == null ? "" : voirTout.isChecked() ? "1" : "0") + filtre.getText());
        filtre.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filtrer.run();
            }
        });
        if (voirTout != null) voirTout.setOnCheckedChangeListener((button, checked) -> filtrer.run());
        filtrer.run();
    }

    private void vers(Class<? extends ActivityMMD> activity) {
        startActivity(new Intent(this, activity));
    }

    public void versListContrats(View view) {
        vers(ActivityListContrats.class);
    }

    public void versListClients(View view) {
        vers(ActivityListClients.class);
    }

    public void versListSAV(View view) {
        vers(ActivityListSAV.class);
    }

    public void versListPrets(View view) {
        vers(ActivityListPrets.class);
    }

    public void versStockVoiture(View view) {
        vers(ActivityStockVoiture.class);
    }

    public void versCommandes(View view) {
        vers(ActivityCommandes.class);
    }

    public void versChallenge(View view) {
        vers(ActivityChallenge.class);
    }

    public void versConfiguration(View view) {
        vers(ActivityConfiguration.class);
    }
}
