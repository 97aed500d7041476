/*
 * Shows one button per stored global account, read anew from GStoredGlobalAccounts, followed by a
 * button for a new account, and ends with a result for the screen that started it. An account's
 * button returns that account alone as a one-element JSON list. The new-account button and back
 * both go through onBackPressed and return the same cancel.
 */
package si.valrinia.next.mobile.android.security.account_list;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.Collections;

import si.valrinia.next.mobile.R;
import si.valrinia.next.mobile.android.ATitledScreen;
import si.valrinia.next.mobile.android.security.AAuthentication;
import si.valrinia.next.mobile.common.misc.persistent_preferences.GStoredGlobalAccounts;

/**
 * The stored global accounts. A picked account goes back to the login screen as
 * "EXTRA_CREDENTIAL_AACCOUNTLIST"; "new account" and back return a cancel with
 * "EXTRA_NEW_ACCOUNT_AACCOUNTLIST".
 */
public class AAccountList extends ATitledScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        for (final SAccountCredentialsGlobal account : GStoredGlobalAccounts.Get()) {
            // The label has two lines: name Shop, tax 123 and user demo give "Shop" over "123 /
            // demo".
            addButton(account.getCompany_name() + "\n" + account.getCompany_tax() + " / " + account.getValrinia_username(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent result = new Intent();
                            // It is wrapped in a list so the receiver reads it with
                            // GStoredGlobalAccounts.fromString, the same way as the stored list.
                            result.putExtra("EXTRA_CREDENTIAL_AACCOUNTLIST", GStoredGlobalAccounts.toString(Collections.singletonList(account)));
                            setResult(RESULT_OK, result);
                            finish();
                        }
                    });
        }

        addButton(getString(R.string.new_account), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This reuses the back path, so the caller cannot tell new account from back.
                onBackPressed();
            }
        });

        // The login screen hands its error on, since it shows this list instead of its form.
        String error = getIntent().getStringExtra(AAuthentication.EXTRA_ON_ERROR);
        if (error != null && !error.isEmpty()) {
            showToast(error);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, new Intent().putExtra("EXTRA_NEW_ACCOUNT_AACCOUNTLIST", true));
        finish();
    }

    /**
     * Reads the stored list again on each call instead of counting the buttons.
     */
    public int getNumberOfAccounts() {
        return GStoredGlobalAccounts.Get().size();
    }

    private void addButton(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        // Keeps names and user names in their own case instead of a theme's all-capitals button
        // text.
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        mainWindow.addView(button);
    }
}
