package si.valrinia.next.mobile.android.common.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

import si.valrinia.next.mobile.R;

/**
 * An AutoCompleteTextView that offers its suggestions at once: on focus and with no text typed.
 */
public class CInstantAutoComplete extends AppCompatAutoCompleteTextView {

    public CInstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused && getAdapter() != null && getWindowVisibility() == VISIBLE) {
            performFiltering(getText(), 0);
        }
    }

    /**
     * The layout of one suggestion, for the adapter.
     */
    public int getItemResource() {
        return R.layout.misc_spinner_dropdown_item;
    }
}
