/*
 * Shows the backend's tables in a grid and the table chosen on the backend. onCreate adds a label
 * and loads the tables from the backend call GetMize on a worker thread, and the result replaces
 * the grid on the UI thread. callSetMiza sends a table, by index or by typed number, to SetMiza.
 * It then stores the returned index, shows the returned name and can reload the grid. While the
 * screen is started, it also takes TableChosenEvent from the EventBus and shows the event's
 * message as a short toast.
 */
package si.valrinia.next.mobile.android.biro.pos.ordertab;

import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import si.valrinia.next.mobile.R;
import si.valrinia.next.mobile.android.ADrawerScreen;
import si.valrinia.next.mobile.android.api.ServiceCaller;
import si.valrinia.next.mobile.android.biro.pos.ordertab.layouts.TablesGrid;
import si.valrinia.next.mobile.android.biro.pos.pojos.Table;
import si.valrinia.next.mobile.android.biro.pos.pojos.TableChosenEvent;

/**
 * The order tab: the backend's tables in a grid, and the table chosen on the backend.
 */
public class AOrderTab extends ADrawerScreen {

    /**
     * Passed to TablesGrid with each load.
     */
    static final int COLUMN_COUNT = 4;

    public static final int tablesPage = 0;
    public static int currentPage = tablesPage;

    /**
     * Stays -1 until SetMiza answers. It is then set from the index the backend returns, which may
     * differ from the one sent.
     */
    private int selectedTableIndex = -1;
    private TablesGrid tablesGrid;
    private TextView chosenTable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The label is added before loadTables, so each grid added later sits below it.
        chosenTable = new TextView(this);
        mainWindow.addView(chosenTable);
        loadTables();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so events are only delivered while the screen is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * MAIN delivers the event on the UI thread whatever thread posted it, so the toast can be
     * shown directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTableChosen(TableChosenEvent event) {
        showToastShort(event.getMessage());
    }

    public void setSelectedTableIndex(int tableIndex) {
        selectedTableIndex = tableIndex;
    }

    public void callSetMiza(int tableIndex, boolean showProgress, boolean reloadTables) {
        JsonObject request = new JsonObject();
        request.addProperty("index", tableIndex);
        setMiza(request, showProgress, reloadTables);
    }

    /**
     * The number as the user typed it; the backend reads it.
     */
    public void callSetMiza(String tableNumber, boolean showProgress, boolean reloadTables) {
        JsonObject request = new JsonObject();
        request.addProperty("number", tableNumber);
        setMiza(request, showProgress, reloadTables);
    }

    /**
     * Both callSetMiza overloads come here with a one-property request: "index" or "number".
     */
    private void setMiza(final JsonObject request, boolean showProgress, final boolean reloadTables) {
        if (showProgress) {
            // The dialog opens only when showProgress is true, but the success path calls
            // progressClose either way.
            progressOpen(R.string.choose_table, R.string.please_wait);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The backend call and the JSON parse run on the worker thread.
                    final Table table = new Gson().fromJson(new ServiceCaller().callDll(request.toString(), "SetMiza"), Table.class);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressClose();
                            // The view and field updates are posted to the UI thread, because the
                            // result arrives on the worker thread.
                            setSelectedTableIndex(table.getIndex());
                            chosenTable.setText(getString(R.string.table_chosen, table.getName()));
                            if (reloadTables) {
                                loadTables();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Called from the worker thread with the exception's message. progressClose is
                    // not called in this path.
                    informUserOfError(e.getMessage());
                }
            }
        }).start();
    }

    private void loadTables() {
        // Unlike setMiza, this always opens the progress dialog.
        progressOpen(R.string.order_tab, R.string.please_wait);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ArrayList<Table> tables = new Gson().fromJson(new ServiceCaller().callDll("{}", "GetMize"), new TypeToken<ArrayList<Table>>() {}.getType());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressClose();
                            // The previous grid is removed first, so a reload replaces the grid
                            // instead of adding a second one.
                            mainWindow.removeView(tablesGrid);
                            tablesGrid = new TablesGrid(AOrderTab.this, AOrderTab.this, tables, COLUMN_COUNT, getPixelResolution()[0]);
                            mainWindow.addView(tablesGrid);
                        }
                    });
                } catch (Exception e) {
                    informUserOfError(e.getMessage());
                }
            }
        }).start();
    }
}
