package si.valrinia.next.mobile.android.biro.pos.pojos;

/**
 * Posted on the EventBus when a table button is clicked. tableNumber is the table's 1-based place
 * in the grid.
 */
public class TableChosenEvent {

    private final String message;
    private final int tableNumber;

    public TableChosenEvent(String message, int tableNumber) {
        this.message = message;
        this.tableNumber = tableNumber;
    }

    public String getMessage() {
        return message;
    }

    public int getTableNumber() {
        return tableNumber;
    }
}
