/*
 * An AppCompatSpinner that can be built from XML and names the layout its adapter uses for each
 * item.
 */
package si.valrinia.next.mobile.android.common.view;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

import si.valrinia.next.mobile.R;

public class CSpinner extends AppCompatSpinner {

    public CSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The layout of one item, for the spinner's adapter.
     */
    public int getItemResource() {
        // Subclasses may override this to give another layout.
        return R.layout.misc_spinner_dropdown_item;
    }
}
