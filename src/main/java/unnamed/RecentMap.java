package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RecentMap extends LinkedHashMap {
   // access-ordered map keeping the 8 most recently used entries
   public RecentMap() {
      super(8, 0.75F, true);
   }

   @Override
   public final boolean removeEldestEntry(Map.Entry entry) {
      return this.size() > 8;
   }
}
