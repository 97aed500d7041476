package si.valrinia.next.mobile.android.biro.pos.pojos;

/**
 * A table as the backend lists it. Status "Active" is an opened table; the tag "VSTL" marks the
 * entry for typing a table number.
 */
public class Table {

    private int index;
    private String name;
    private String tag;
    private String status;

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getTag() {
        return tag;
    }

    public String getStatus() {
        return status;
    }
}
