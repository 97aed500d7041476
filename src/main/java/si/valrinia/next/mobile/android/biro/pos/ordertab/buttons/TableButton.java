package si.valrinia.next.mobile.android.biro.pos.ordertab.buttons;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.widget.LinearLayout;

import si.valrinia.next.mobile.R;
import si.valrinia.next.mobile.android.biro.pos.pojos.Table;

/**
 * One cell of the tables grid: an equal share of the row, red for an active table, green for a
 * free one.
 */
public class TableButton extends AppCompatButton {

    private final Table table;

    public TableButton(Context context, Table table) {
        super(context);
        this.table = table;

        setText(table.getName());
        setTextColor(Color.WHITE);
        setBackgroundColor(ContextCompat.getColor(context, "Active".equals(table.getStatus()) ? R.color.table_active : R.color.table_free));
        LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        cell.setMargins(2, 2, 2, 2);
        setLayoutParams(cell);
    }

    public Table getTable() {
        return table;
    }
}
