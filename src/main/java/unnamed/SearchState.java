/*
 * Holds mutable search state, starting with empty query strings, an empty raw list, selectedIndex
 * -1 and dirty false.
 */
package unnamed;

import java.util.ArrayList;

/** 搜索状态. */
public final class SearchState {

    public boolean dirty;

    public ArrayList items;
    public String query;
    public String lastQuery;
    public int selectedIndex;

    public SearchState() {
        items = new ArrayList<>();
        query = "";
        lastQuery = "";
        selectedIndex = -1;
    }
}
