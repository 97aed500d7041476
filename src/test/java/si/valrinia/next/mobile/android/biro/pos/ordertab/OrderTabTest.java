/*
 * Tests the table grid of AOrderTab against a logged-in ZaledniProgram. setUp waits until the
 * screen's content holds two children: the chosen-table text at index 0 and the TablesGrid at
 * index 1. cell reads a TableButton by row and column from the grid's LinearLayout rows. The tests
 * click cells and compare the backend's session and table state, enter a number for VSTL through
 * its dialog, and rebuild the grid with reloadTables after changing the backend's table list.
 */
package si.valrinia.next.mobile.android.biro.pos.ordertab;

import android.app.Dialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import si.valrinia.next.mobile.R;
import si.valrinia.next.mobile.TestSupport;
import si.valrinia.next.mobile.android.ABase;
import si.valrinia.next.mobile.android.biro.pos.ordertab.buttons.TableButton;
import si.valrinia.next.mobile.android.biro.pos.ordertab.layouts.TablesGrid;
import standin.ZaledniProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrderTabTest {

    private ZaledniProgram backend;
    private AOrderTab orderTab;
    private TablesGrid grid;

    @Before
    public void setUp() throws Exception {
        backend = new ZaledniProgram(0, 0).start();
        TestSupport.resetApp(TestSupport.loggedIn(backend));
        orderTab = Robolectric.buildActivity(AOrderTab.class).setup().get();
        LinearLayout content = orderTab.findViewById(R.id.TitledScreen_Content);
        // Tables load asynchronously, so the grid can be taken only once the second child exists.
        TestSupport.waitUntil(() -> content.getChildCount() == 2);
        grid = (TablesGrid) content.getChildAt(1);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private TableButton cell(int row, int column) {
        return (TableButton) ((LinearLayout) grid.getChildAt(row)).getChildAt(column);
    }

    private ZaledniProgram.Session session() {
        // Looks up the backend session for the current token on every call; the backend returns
        // null for an unknown token.
        return backend.session(ABase.getAccessToken().getAccessToken());
    }

    @Test
    public void clickingATableSelectsItOnTheBackend() throws Exception {
        // The default layout has two rows, and the second row holds four cells with VSTL as the
        // fourth.
        assertEquals(2, grid.getChildCount());
        assertEquals("VSTL", cell(1, 3).getTable().getTag());
        assertEquals(4, ((LinearLayout) grid.getChildAt(1)).getChildCount());

        // Clicking the third cell of the first row selects Miza 3: the label updates, the
        // session's table becomes 3, the fourth entry of backend.tables turns Active, and a toast
        // confirms the choice.
        cell(0, 2).performClick();
        TextView chosen = (TextView) ((LinearLayout) orderTab.findViewById(R.id.TitledScreen_Content)).getChildAt(0);
        TestSupport.waitUntil(() -> chosen.getText().toString().equals("Izbrana miza: Miza 3"));
        assertEquals(Integer.valueOf(3), session().table);
        assertEquals("Active", backend.tables.get(3).status);
        assertEquals("Miza 3 selected.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vstlAsksForTheTableNumber() throws Exception {
        // VSTL opens a dialog with a number field, and IME_ACTION_DONE submits it; number 5
        // becomes the session's table and the dialog is dismissed.
        cell(1, 3).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText number = TestSupport.find(dialog.getWindow().getDecorView(), EditText.class);
        number.setText("5");
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.waitUntil(() -> session().table != null);
        assertEquals(Integer.valueOf(5), session().table);
        assertTrue(shadowOf(dialog).hasBeenDismissed());

        // A number the backend does not have only shows a toast, and the session keeps table 5.
        cell(1, 3).performClick();
        number = TestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        number.setText("9");
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.waitUntil(() -> "Miza 9 ne obstaja".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Integer.valueOf(5), session().table);
    }

    @Test
    public void vstlTakesTheLastCellWhereverTheBackendListsItAndMayBeMissing() throws Exception {
        // Moving the first listed table to the end of the list leaves VSTL in the grid's last
        // cell.
        backend.tables.add(backend.tables.remove(0));
        reloadTables();
        assertEquals("VSTL", cell(1, 3).getTable().getTag());
        assertEquals("Miza 6", cell(1, 1).getTable().getName());

        // After the seventh entry is removed, the grid still has two rows, but the second row
        // holds only two cells.
        backend.tables.remove(6);
        reloadTables();
        assertEquals(2, grid.getChildCount());
        assertEquals("Miza 6", cell(1, 1).getTable().getName());
        assertEquals(2, ((LinearLayout) grid.getChildAt(1)).getChildCount());
    }

    private void reloadTables() throws Exception {
        TablesGrid old = grid;
        orderTab.callSetMiza(1, false, true);
        LinearLayout content = orderTab.findViewById(R.id.TitledScreen_Content);
        // The old grid already satisfies the child count, so the wait also requires a different
        // grid object at index 1.
        TestSupport.waitUntil(() -> content.getChildCount() == 2 && content.getChildAt(1) != old);
        grid = (TablesGrid) content.getChildAt(1);
    }
}
