/*
 * Plain holder of a name, a kind, a parent PageLayout and three untyped lists, all created empty
 * and never replaced.
 */
package unnamed;

import java.util.ArrayList;

public final class ScoreGroup {
    public String name;
    public int kind;
    public PageLayout parent;
    public final ArrayList entries = new ArrayList();
    public final ArrayList links = new ArrayList();
    public final ArrayList children = new ArrayList();
}
