/*
 * Form for opening a new after-sales case for the client held in ActivityClient.client, prefilled
 * with that client's phone and mail. On a worker thread, create first fills a missing phone or
 * mail on the client record from the form. It then inserts the case only if the required fields
 * are present. getContact opens the system phone-contact picker, and onActivityResult copies the
 * chosen name, number and first email into the contact fields.
 */
package com.zalmetix.mmd;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalmetix.mmd.data.SAV;
import com.zalmetix.mmd.data.SQL;
import com.zalmetix.mmd.data.SQLEBP;
import com.zalmetix.utils.Utils;

public class ActivitySAVCreate extends ActivityMMD {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sav_create);

        TextView title = findViewById(R.id.titre);
        // ActivityClient.client must be set before this screen opens.
        title.setText(ActivityClient.client.name);

        Spinner etat = findViewById(R.id.etat);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, SAV.etats);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        etat.setAdapter(adapter);

        EditText tel = findViewById(R.id.telcontact);
        tel.setText(ActivityClient.client.tel);
        EditText mail = findViewById(R.id.mailcontact);
        mail.setText(ActivityClient.client.mail);
    }

    public void create(View view) {
        Spinner etat = findViewById(R.id.etat);
        // Form values are read on the UI thread into finals, so the worker thread only handles
        // plain strings.
        final String fournisseur = readEditText(R.id.fournisseur);
        final String produit = readEditText(R.id.produit);
        final String numserie = readEditText(R.id.numserie);
        final String nomcontact = readEditText(R.id.nomcontact);
        final String telcontact = readEditText(R.id.telcontact);
        final String mailcontact = readEditText(R.id.mailcontact);
        final String commentaire = readEditText(R.id.commentaire);

        // enregistre les infos client modifiées
        new Thread(() -> {
            boolean update = false;
            // Only empty client fields are filled, so an existing phone or mail is never replaced
            // by what was typed. The update is sent once, and it happens even if the case is then
            // rejected below.
            if (!telcontact.isEmpty() && ActivityClient.client.tel.isEmpty()) {
                ActivityClient.client.tel = telcontact;
                update = true;
            }
            if (!mailcontact.isEmpty() && ActivityClient.client.mail.isEmpty()) {
                ActivityClient.client.mail = mailcontact;
                update = true;
            }
            if (update) {
                SQLEBP.updateContact(ActivityClient.client);
            }

            // insère le SAV
            if (!fournisseur.isEmpty() && !produit.isEmpty() && !numserie.isEmpty() && (!telcontact.isEmpty() || !mailcontact.isEmpty()) && !commentaire.isEmpty()) {
                SQL.createSAV(ActivityClient.client, SAV.etatsVal.get(etat.getSelectedItemPosition()), fournisseur, produit, numserie, nomcontact,
                        telcontact.replaceAll(" ", ""), mailcontact, commentaire);
                // finish is posted to the UI thread; on failure the screen stays open with its
                // input.
                runOnUiThread(this::finish);
            }
            else {
                Utils.alerte("Il manque des informations : merci de remplir entièrement la demande");
            }
        }).start();
    }

    /**
     * Request code matched in onActivityResult to recognise the picker's result.
     */
    private static final int REQUEST_PICK_CONTACT = 17;

    public void getContact(View view) {
        // Picking from phone entries makes the returned URI point to a phone row, which carries
        // the number, display name and contact id read below.
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(contactPickerIntent, REQUEST_PICK_CONTACT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a cancelled pick, falls through to the debug message at the
        // end.
        if (resultCode == RESULT_OK && requestCode == REQUEST_PICK_CONTACT) {
            Utils.debugInfo("ok");
            Uri contactData = data.getData();

            if (contactData != null) {
                Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String tel = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String nom = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    // The contact id links this phone row to the same person's email rows.
                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    cursor.close();

                    String email = null;
                    final Cursor emails = getContentResolver().query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId, null, null);
                    // Only the first email row is used; email stays null when the contact has
                    // none.
                    if (emails != null && emails.moveToFirst()) {
                        email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                        emails.close();
                    }
                    else if (emails != null)
                        emails.close();

                    updateEditTextIfEmpty(R.id.nomcontact, nom);
                    updateEditTextIfEmpty(R.id.telcontact, tel);
                    updateEditTextIfEmpty(R.id.mailcontact, email);
                }
            }
        }
        else
            Utils.debugInfo("Failed to pick contact");
    }
}
