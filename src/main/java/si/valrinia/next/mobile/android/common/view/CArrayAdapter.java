/*
 * Lets every item view, in the closed spinner and in its dropdown, take the font size and typeface
 * kept in ABase's static fields. The values are applied each time a view is bound, recycled views
 * included, so notifyDataSetChanged picks up changed values.
 */
package si.valrinia.next.mobile.android.common.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import si.valrinia.next.mobile.android.ABase;

/**
 * An ArrayAdapter whose items take the app's font and spinner font size, so that
 * notifyDataSetChanged applies a changed font.
 */
public class CArrayAdapter<T> extends ArrayAdapter<T> {

    public CArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast relies on the resource's root being a TextView, which ArrayAdapter's
        // single-resource constructor also requires.
        return applyFont((TextView) super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return applyFont((TextView) super.getDropDownView(position, convertView, parent));
    }

    private View applyFont(TextView textView) {
        // COMPLEX_UNIT_PX takes the value as raw pixels, not scaled by screen density.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ABase.FONT_SIZE_SPINNER);
        textView.setTypeface(ABase.TYPEFACE_NORMAL);
        return textView;
    }
}
