/*
 * A mutable record whose four strings start empty and whose song and folder lists start empty.
 */
package unnamed;

import java.util.ArrayList;

public final class SongMeta {
  public String title = "";
  public String author = "";
  public String coverUrl = "";
  public String path = "";
  public ArrayList songs = new ArrayList<>();
  public ArrayList folders = new ArrayList<>();
}
