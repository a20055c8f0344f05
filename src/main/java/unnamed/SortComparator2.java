/*
 * Orders {index, rank} entries by rank, then by names looked up in the table, ending on index so
 * no two different entries compare equal. Mode 0 adds a length step and a path step before the
 * index tie-break.
 */
package unnamed;

import java.util.Comparator;

public final class SortComparator2 implements Comparator {
   public final int mode;
   public final TextNormalizer table;

   public SortComparator2(TextNormalizer table, int mode) {
      this.mode = mode;
      this.table = table;
   }

   // Entries are {index, rank}; a higher rank sorts first.
   public final int compareEntries(int[] left, int[] right) {
      int mode = this.mode;
      TextNormalizer table = this.table;
      int result = -1;
      if (mode != 0) {
         // Outside mode 0, a lower left rank returns 1 and a higher one returns -1. For example,
         // ranks 5 vs 3 give -1.
         int leftRank = left[1];
         int rightRank = right[1];
         if (leftRank != rightRank) {
            if (leftRank <= rightRank) {
               result = 1;
            }

            return result;
         } else {
            String[] names = table.titles;
            // Equal ranks fall back to title order, then to the index.
            result = TextNormalizer.compareText(names[left[0]], names[right[0]]);
            if (result == 0) {
               result = Integer.compare(left[0], right[0]);
            }

            return result;
         }
      } else {
         int leftRank = left[1];
         int rightRank = right[1];
         if (leftRank != rightRank) {
            return leftRank > rightRank ? result : 1;
         } else {
            String[] names = table.titles;
            String leftName = names[left[0]];
            String rightName = names[right[0]];
            // In mode 0, equal ranks put the title with the shorter display length first, then
            // order by title, then by path, then by index.
            int leftLength = SongListParser2.displayLength(leftName);
            int rightLength = SongListParser2.displayLength(rightName);
            if (leftLength != rightLength) {
               return leftLength < rightLength ? result : 1;
            } else {
               int cmp = TextNormalizer.compareText(leftName, rightName);
               if (cmp != 0) {
                  return cmp;
               } else {
                  String[] altNames = table.paths;
                  cmp = TextNormalizer.compareText(altNames[left[0]], altNames[right[0]]);
                  return cmp != 0 ? cmp : Integer.compare(left[0], right[0]);
               }
            }
         }
      }
   }

   @Override
   public final int compare(Object left, Object right) {
      int mode = this.mode;
      if (mode != 0) {
         return this.compareEntries((int[])left, (int[])right);
      } else {
         return this.compareEntries((int[])left, (int[])right);
      }
   }
}
