/*
 * A plain mutable song record: name, path and notes start as empty strings, while title starts
 * null.
 */
package unnamed;

public final class SongRecord {
  public int index;
  public PageInfo parent;
  public long timestamp; 
  
  public String name = "", path = "", notes = "";
  public String title;
}
