/*
 * Builds its page in code: a text and then a skip button, added to mainWindow in that order.
 */
package si.valrinia.next.mobile.android.security.version_update;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import si.valrinia.next.mobile.R;
import si.valrinia.next.mobile.android.ATitledScreen;

/**
 * Tells that a newer version of the app exists. Skipping returns RESULT_OK.
 */
public class AUpdateLandingPage extends ATitledScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView text = new TextView(this);
        text.setText(R.string.update_available);
        mainWindow.addView(text);

        Button skip = new Button(this);
        skip.setText(R.string.skip);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the only result this class sets; Activity's default result is
                // RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
            }
        });
        mainWindow.addView(skip);
    }
}
