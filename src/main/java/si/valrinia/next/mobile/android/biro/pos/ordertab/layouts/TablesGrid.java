/*
 * Builds a vertical grid of table buttons for an order tab, filling horizontal rows of columnCount
 * buttons whose height is pxScreenWidth divided by columnCount. Regular tables are placed in list
 * order and numbered from one. Tapping one makes the tables page current, selects the table in
 * AOrderTab by index and posts a TableChosenEvent on the default EventBus. The table tagged VSTL
 * is held back and placed in the last cell of the final row, after invisible padding buttons.
 * Tapping it opens a dialog where a table number is typed and passed to AOrderTab as text.
 */
package si.valrinia.next.mobile.android.biro.pos.ordertab.layouts;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import si.valrinia.next.mobile.R;
import si.valrinia.next.mobile.android.biro.pos.ordertab.AOrderTab;
import si.valrinia.next.mobile.android.biro.pos.ordertab.buttons.TableButton;
import si.valrinia.next.mobile.android.biro.pos.pojos.Table;
import si.valrinia.next.mobile.android.biro.pos.pojos.TableChosenEvent;

public class TablesGrid extends LinearLayout {

    private final Context context;
    /**
     * Kept only so createBlankTableButton can borrow the first table; the list is stored as given,
     * not copied.
     */
    private final ArrayList<Table> tables;
    private int pxScreenWidth;
    private final int columnCount;
    private final AOrderTab aOrdersTab;

    /**
     * columnCount must be above zero, because it divides pxScreenWidth for every row height and a
     * zero throws ArithmeticException; with 1080 px and 4 columns each row is 270 px high.
     */
    public TablesGrid(Context context, AOrderTab aOrdersTab , ArrayList<Table> tables, int columnCount, int pxScreenWidth) {
        super(context);

        this.context = context;
        this.tables = tables;
        this.aOrdersTab = aOrdersTab;
        this.columnCount = columnCount;
        this.pxScreenWidth = pxScreenWidth;

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOrientation(VERTICAL);
        int currentColumn = 0;
        int tableNumber = 0;

        TableButton lastTable = null;

        LinearLayout currentRow = new LinearLayout(getContext());
        currentRow.setOrientation(HORIZONTAL);
        currentRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, pxScreenWidth/ columnCount));


        for (Table table : tables) {
            // VSTL undoes this increment below, so it uses no number: for the list A, VSTL, B,
            // table A gets 1 and B gets 2.
            tableNumber++;
            if (table.getTag().equals("VSTL")){
                //lasttable allows us to add last table to end of table layout.
                lastTable = new TableButton(getContext(), table);
                lastTable.setOnClickListener(createLastTableOnClickListener());
                tableNumber--;
                continue;
            }

            final TableButton tableButton = new TableButton(getContext(), table);

            //if status is not Active then the table is opened.
            if (!table.getStatus().equals("Active")){
                // A final copy is needed because the anonymous listener captures it, while
                // tableNumber keeps changing in the loop.
                final int tempTableNumber= tableNumber;
                tableButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onTableClick(table, tableButton, tempTableNumber);
                    }
                });
            } else {
                // Only Active tables update the selected index, and each one overwrites the
                // previous, so the last Active table in list order ends up selected; both branches
                // attach the same click handling.
                aOrdersTab.setSelectedTableIndex(table.getIndex()) ;

                final int tempTableNumber= tableNumber;
                tableButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onTableClick(table, tableButton, tempTableNumber);
                    }
                });
            }

            currentRow.addView(tableButton);
            currentColumn++;


            // A full row is committed and replaced by an empty one; with 4 columns, the fourth
            // button commits row one and the eighth commits row two.
            if (currentColumn >= columnCount) {
                addView(currentRow);

                currentRow = new LinearLayout(getContext());
                currentRow.setOrientation(HORIZONTAL);
                currentRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, pxScreenWidth/ columnCount));
                currentColumn = 0;
            }
        }

        // Once all regular tables are placed, wherever VSTL stood in the list. Example: 6 regular
        // tables plus VSTL in 4 columns: the second row holds 2 buttons, one blank fills the
        // third cell, and VSTL takes the fourth. Without VSTL the last row is only committed.
        if (lastTable != null) {
            // Pads up to the second-to-last cell so VSTL lands in the last column; if the previous
            // row was just committed, currentColumn is 0 and, with 4 columns, three blanks precede
            // VSTL.
            while (currentColumn < columnCount - 1) {
                currentRow.addView(createBlankTableButton());
                currentColumn++;
            }
            currentRow.addView(lastTable);
        }
        // Skips the fresh empty row left when the regular tables exactly fill their rows and there
        // is no VSTL, for example 8 tables in 4 columns.
        if (currentRow.getChildCount() > 0) {
            addView(currentRow);
        }
    }

    /**
     * tableNumber is the one-based position captured when the button was built, and the event
     * message is the table name followed by " selected."; the static currentPage is set before
     * callSetMiza runs.
     */
    private void onTableClick(Table table ,  TableButton tableButton, int tableNumber){
        AOrderTab.currentPage = AOrderTab.tablesPage;
        aOrdersTab.callSetMiza(table.getIndex(), true, false);
        EventBus.getDefault().post(new TableChosenEvent(tableButton.getTable().getName() + " selected.", tableNumber ));
    }

    private OnClickListener createLastTableOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTableNumberPicker();
            }

            private void openTableNumberPicker() {
                final AlertDialog alertDialog = new AlertDialog.Builder(
                        TablesGrid.this.getContext()).create();

                // Select text view as title
                TextView textView = new TextView(TablesGrid.this.getContext());
                textView.setText(R.string.choose_table);
                textView.setPadding(10, 10, 10, 10);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(Color.BLACK);
                textView.setTextSize(20);
                alertDialog.setCustomTitle(textView);

                final EditText tableNumber = new EditText(
                        TablesGrid.this.getContext());
                tableNumber.setGravity(Gravity.CENTER);
                tableNumber.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                tableNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
                alertDialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                alertDialog.setView(tableNumber);
                tableNumber
                        .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            public boolean onEditorAction(TextView v, int actionId,
                                                          KeyEvent event) {
                                // Accepts a hardware Enter key or the keyboard's Done action;
                                // event is null when a keyboard action triggers the callback,
                                // hence the null check before reading its key code.
                                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                                    alertDialog.dismiss();
                                    AOrderTab.currentPage = AOrderTab.tablesPage;
                                    // The typed text goes to AOrderTab as a String rather than an
                                    // index and is passed as is, including an empty string when
                                    // nothing was typed; returning false leaves the action
                                    // unconsumed.
                                    aOrdersTab.callSetMiza(tableNumber.getText().toString(), true, false);
                                }
                                return false;
                            }
                        });

                alertDialog.show();
            }
        };
    }

    /**
     * Creates an invisible table button.
     * This is used when we need to apply padding
     * @return a blank table button
     */
    private TableButton createBlankTableButton() {
        // The first table only supplies data for the constructor. The list is non-empty here
        // because this is only called when it holds VSTL.
        Table table = tables.get(0);
        TableButton tableButton = new TableButton(context, table);
        // INVISIBLE rather than GONE, so the blank still takes its share of the row and keeps VSTL
        // in the last column.
        tableButton.setVisibility(View.INVISIBLE);
        return tableButton;
    }
}
