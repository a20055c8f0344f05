package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class StaffDetector {

	/**
	 * ビット画像から縦線分を検出し、縦の範囲が揃った線分の並びを SampleSeries のリストとして返す。
	 *
	 * @param bitmap 判定対象のビット画像
	 * @param minimumRatio 候補として残す線分の最小長さ (画像の高さに対する比率)
	 * @param cropTopRatio 走査する上部の高さの比率。負の場合は全体を対象にし、bitmap のマスクを使う。
	 * @return 見つかった候補
	 */
	public static ArrayList detectLines(BinaryBitmap bitmap, double minimumRatio, double cropTopRatio) {
		// A negative ratio selects the whole image and the bitmap's own mask. A ratio of zero or
		// more limits the scan to the top rows and builds a fresh mask.
		boolean cropped = cropTopRatio >= 0.00;

		//--------------------------------------------------
		// 画像の幅から判定に使う閾値をまとめて作る
		//--------------------------------------------------
		int W = bitmap.width;
		double widthD = W;
		// Every pixel threshold below is written for a page 1000 pixels wide and scaled by
		// width/1000. For a 1600-wide bitmap, px is 1.6, tolerance becomes 5×1.6 = 8 columns and
		// consecutiveLineGap becomes 128.
		double px = widthD / 1000.0;

		int _1px = scaleCoord(1, px);
		int _3px = scaleCoord(3, px);
		int tolerance = scaleCoord(5, px);
		int _6px = scaleCoord(6, px);
		int clear = scaleCoord(9, px);
		int maxThickLineHeight = scaleCoord(16, px);
		int halfStaffHeight = scaleCoord(20, px);
		int sameStartEndThreshold = scaleCoord(25, px);
		int firstGapForZeroLine = scaleCoord(30, px);
		int maxSpreadPerLine = scaleCoord(60, px);
		int consecutiveLineGap = scaleCoord(80, px);

		// Run-length limits depend on image height. For an uncropped 2000-row image,
		// minimumLineLength is max(2, 0.014×2000) = 28 rows and maximumLineLength is 500 rows. A
		// cropped scan uses the lower factor 0.009.
		double blackRatioThresh = cropped ? 0.009 : 0.014;
		int height = bitmap.height;
		double heightD = height;
		int minimumLineLength = Math.max(2, (int)(blackRatioThresh * heightD));
		int maximumLineLength = (int)(heightD * 0.25);
		// Only rows before limit are examined in every later step. The cropped mask, the bridged
		// mask and countDark's cropped path all stop at limit.
		int limit = cropped ? (int)(cropTopRatio * heightD) : height;

		//--------------------------------------------------
		// 1. クロップ時は輝度 185 未満の画素を黒とみなすマスクを作る。
		//    それ以外は bitmap のマスクを使う。
		//--------------------------------------------------
		boolean[] mask;
		if (cropped) {
			int maskSize = limit * W;
			mask = new boolean[maskSize];
			for (int index = 0; index < maskSize; index++) {
				// The low byte of each pixel is read as an unsigned gray level. The mask is
				// allocated only for the rows up to limit, so indices at or past limit×W must
				// never be read from it.
				mask[index] = (bitmap.pixels[index] & 0xFF) < 185;
			}
		} else {
			mask = bitmap.mask;
		}

		//--------------------------------------------------
		// 2. 縦方向の 1〜2 画素の途切れを埋めたマスクを作る
		//--------------------------------------------------
		boolean[] horizontal = new boolean[W * limit];
		// A white pixel becomes dark only when there is a dark pixel within two rows above it and
		// within two rows below it in the same column. Rows 10 and 12 dark with row 11 white
		// therefore bridge row 11, which lets a dotted or slightly broken stroke count as one run.
		for (int row = 0; row < limit; row++) {
			for (int col = 0; col < W; col++) {
				int index = row * W + col;
				if (mask[index]) {
					horizontal[index] = true;
				} else if ((row >= 1 && mask[index - W]) || (row >= 2 && mask[index - W * 2])) {
					horizontal[index] =
						(row + 1 < limit && mask[index + W]) ||
						(row + 2 < limit && mask[index + W * 2]);
				}
			}
		}

		//--------------------------------------------------
		// 3. 列ごとに縦の黒ランを走査し、
		//    隣接する列で重なるランを一つの線分にまとめる
		//--------------------------------------------------
		ArrayList segments = new ArrayList();
		// Segments keep columns in left and right and rows in top and bottom, with bottom
		// exclusive. A new segment covers one column, so its left equals its right.
		for (int col = 0; col < W; col++) {
			// Each column is walked top to bottom to find maximal dark runs in the bridged mask.
			// Runs shorter than minimumLineLength or longer than maximumLineLength are dropped.
			int row = 0;
			while (row < limit) {
				if (!horizontal[row * W + col]) {
					row++;
					continue;
				}
				int start = row;
				while (row < limit && horizontal[row * W + col]) {
					row++;
				}
				int length = row - start;
				if (length >= minimumLineLength && length <= maximumLineLength) {
					boolean merged = false;
					// Only the last 12 segments in creation order are searched. Segments are
					// created while columns advance left to right, so this covers recently touched
					// segments and keeps the pass roughly linear in the number of runs.
					for (int index = segments.size() - 1; index >= Math.max(0, segments.size() - 12) && index >= 0; index--) {
						Segment previous = (Segment)segments.get(index);
						// A previous segment must end at most _1px columns before the current
						// column to be extended. Otherwise a stroke separated by a gap would be
						// absorbed.
						if (col - previous.right > _1px) {
							continue;
						}
						int verticalOverlap = Math.min(row, previous.bottom) - Math.max(start, previous.top);
						// The runs must overlap vertically by more than 60% of the shorter one.
						// Run rows 100–200 against a segment 105–210 overlap by
						// min(200,210)−max(100,105) = 95, which is more than 0.6×100 = 60. The
						// segment then grows to rows 100–210 and its right column moves to col.
						if (verticalOverlap > Math.min(length, previous.bottom - previous.top) * 0.6) {
							previous.right = col;
							previous.top = Math.min(previous.top, start);
							previous.bottom = Math.max(previous.bottom, row);
							merged = true;
							break;
						}
					}
					if (!merged) {
						segments.add(new Segment(false, col, col, start, row));
					}
				}
			}
		}

		//--------------------------------------------------
		// 4. 細い線分は両脇の黒画素が少ないものを候補にする。
		//    太い線分は十分に黒い列が 3 本以上あるものを候補にする。
		//--------------------------------------------------
		ArrayList lines = new ArrayList();
		for (int index = 0; index < segments.size(); index++) {
			Segment segment = (Segment)segments.get(index);
			int length = segment.bottom - segment.top;
			int thickness = segment.right - segment.left;
			// Thin segments of at most tolerance columns are checked for blank surroundings. Each
			// side takes the smaller dark count of the columns _3px and _6px away. For length 100
			// with side minima 20 and 25, the fill is 0.45. That passes the 0.5 limit, and runs of
			// at least three times the minimum length get the looser 0.8 limit.
			if (thickness <= tolerance) {
				int startBlackMax = countDark(bitmap, mask, cropped, limit, segment.left - _3px, segment.top, segment.bottom);
				startBlackMax = Math.min(startBlackMax,
					countDark(bitmap, mask, cropped, limit, segment.left - _6px, segment.top, segment.bottom));
				int endBlackMax = countDark(bitmap, mask, cropped, limit, segment.right + _3px, segment.top, segment.bottom);
				endBlackMax = Math.min(endBlackMax,
					countDark(bitmap, mask, cropped, limit, segment.right + _6px, segment.top, segment.bottom));
				double fillMax = (endBlackMax + startBlackMax) / (double)length;
				if (fillMax < (length >= minimumLineLength * 3 ? 0.8 : 0.5)) {
					lines.add(new Segment(false, segment.left, segment.right, segment.top, segment.bottom));
				}
			} else if (thickness <= maxThickLineHeight) {
				int fullRows = 0;
				for (int row = segment.left; row <= segment.right; row++) {
					int black = countDark(bitmap, mask, cropped, limit, row, segment.top, segment.bottom);
					if (black >= length * 0.85) {
						fullRows++;
					}
				}
				if (fullRows >= 3) {
					lines.add(new Segment(true, segment.left, segment.right, segment.top, segment.bottom));
				}
			}
		}

		//--------------------------------------------------
		// 5. 近接する細い線分の組のうち、間が空いているものを
		//    一本の太い線分として追加する
		//--------------------------------------------------
		ArrayList hSegments = new ArrayList();
		// Only thin segments are paired here. A pair of thin strokes with a mostly blank column
		// between them is added as one thick candidate spanning from the left stroke to the right
		// stroke.
		for (int index = 0; index < segments.size(); index++) {
			Segment segment = (Segment)segments.get(index);
			if (segment.right - segment.left <= tolerance) {
				hSegments.add(segment);
			}
		}

		Collections.sort(hSegments, new SortComparator(0));

		for (int index = 0; index < hSegments.size(); index++) {
			Segment base = (Segment)hSegments.get(index);
			for (int after = index + 1; after < hSegments.size(); after++) {
				Segment extend = (Segment)hSegments.get(after);
				// The inner loop stops at the first later segment whose left column lies more than
				// _6px past base.right in the order set by SortComparator(0). Pairs closer than 2
				// columns are skipped because their columns are adjacent with no gap to test.
				if (extend.left - base.right > _6px) {
					break;
				}
				int left = Math.max(base.top, extend.top);
				int right = Math.min(base.bottom, extend.bottom);
				if (extend.left - base.right < 2) {
					continue;
				}
				//直線候補ではない場合はスキップ。
				if (right - left < Math.max(base.bottom - base.top, extend.bottom - extend.top) * 0.7) {
					continue;
				}
				// Across the between-columns, the smallest dark count over the shared rows must
				// not exceed one sixth of the shared height. At least one column must therefore be
				// nearly empty.
				int minimumBlack = Integer.MAX_VALUE;
				for (int row = base.right + 1; row < extend.left; row++) {
					int black = countDark(bitmap, mask, cropped, limit, row, left, right);
					minimumBlack = Math.min(minimumBlack, black);
				}
				if (minimumBlack == Integer.MAX_VALUE) {
					minimumBlack = 0;
				}
				// 間の列が十分に空いていない組は除く
				if (minimumBlack > (right - left) / 6.0) {
					continue;
				}
				// The columns _3px outside the pair on both sides are summed. If that sum reaches
				// half the shared height, the pair lies inside a dark area and is dropped.
				int baseBlack = countDark(bitmap, mask, cropped, limit, base.left - _3px, left, right);
				baseBlack += countDark(bitmap, mask, cropped, limit, extend.right + _3px, left, right);
				if (baseBlack / (double)(right - left) >= 0.5) {
					continue;
				}
				lines.add(new Segment(true, base.left, extend.right, left, right));
			}
		}

		//--------------------------------------------------
		// 6. 長さが最小比率に満たない候補を除く
		//--------------------------------------------------
		ArrayList candidates = new ArrayList();
		for (int index = 0; index < lines.size(); index++) {
			Segment candidate = (Segment)lines.get(index);
			int length = candidate.bottom - candidate.top;
			// minimumRatio is a fraction of image height, so a ratio of 0.05 on a 2000-row image
			// requires 100 rows. detectBoxes passes half the median box height, and addHeaderRow
			// passes 0 to keep every candidate.
			if (length >= minimumRatio * heightD) {
				candidates.add(candidate);
			}
		}

		//--------------------------------------------------
		// 7. 縦の範囲が重なる候補をブロックにまとめる
		//--------------------------------------------------
		ArrayList blocks = new ArrayList();
		ArrayList blockRanges = new ArrayList();
		ArrayList ordered = new ArrayList(candidates);
		// Candidates are grouped in SortComparator(1) order. Each one joins the first block whose
		// accumulated row range overlaps it by more than half of the shorter extent, and that
		// block's range then widens. A block only absorbs later candidates, never merges with
		// another block.
		Collections.sort(ordered, new SortComparator(1));
		for (int index = 0; index < ordered.size(); index++) {
			Segment segment = (Segment)ordered.get(index);
			int target = -1;
			for (int group = 0; group < blockRanges.size(); group++) {
				int[] range = (int[])blockRanges.get(group);
				int overlap = Math.min(segment.bottom, range[1]) - Math.max(segment.top, range[0]);
				if (overlap > Math.min(segment.bottom - segment.top, range[1] - range[0]) * 0.5) {
					target = group;
					break;
				}
			}
			if (target >= 0) {
				((List)blocks.get(target)).add(segment);
				int[] range = (int[])blockRanges.get(target);
				range[0] = Math.min(range[0], segment.top);
				range[1] = Math.max(range[1], segment.bottom);
			} else {
				ArrayList block = new ArrayList();
				block.add(segment);
				blocks.add(block);
				blockRanges.add(new int[]{segment.top, segment.bottom});
			}
		}

		ArrayList staves = new ArrayList();
		for (int index = 0; index < blocks.size(); index++) {
			List block = (List)blocks.get(index);
			// Blocks with fewer than three segments cannot form a candidate and are skipped.
			if (block.size() < 3) {
				continue;
			}

			// 3 番目に長い線分の長さを基準にする。
			int r = block.size();
			int[] widths = new int[r];
			for (int i = 0; i < r; i++) {
				Segment msl = (Segment)block.get(i);
				widths[i] = msl.bottom - msl.top;
			}
			Arrays.sort(widths);
			// For lengths [50, 90, 100, 102, 105], widths[r−3] is 100. Segments shorter than 85 or
			// longer than 160 are then dropped, which removes stray short strokes and tall stems.
			int medianWidth = widths[r - 3];

			ArrayList filtered = new ArrayList();
			for (int i = 0; i < r; i++) {
				Segment msl = (Segment)block.get(i);
				if (msl.bottom - msl.top < medianWidth * 0.85) {
					continue;
				}
				if (msl.bottom - msl.top > medianWidth * 1.6) {
					continue;
				}
				filtered.add(msl);
			}
			Collections.sort(filtered, new SortComparator(2));

			if (filtered.size() >= 3) {
				// diffThresh is the allowed deviation of a top or bottom from the fitted slope.
				// For a medianWidth of 200 it is max(_3px, 30) rows.
				double diffThresh = Math.max(_3px, medianWidth * 0.15);
				double[] ys = new double[filtered.size()];
				double maxY = -1000000000000000000.0;
				for (int k = 0; k < ys.length; k++) {
					double y = (((Segment)filtered.get(k)).left + ((Segment)filtered.get(k)).right) / 2.0;
					ys[k] = y;
					maxY = Math.max(maxY, y);
				}

				// 右端付近にある線分を優先し、その中で最も長いものを基準にする
				int base = 0;
				for (int k = 0; k < ys.length; k++) {
					// When both segments are in the rightmost group, or both are outside it, the
					// longer one wins. On equal length the earlier index is kept.
					boolean baseBottom = ys[base] >= maxY - firstGapForZeroLine;
					boolean currentBottom = ys[k] >= maxY - firstGapForZeroLine;
					if (!currentBottom && baseBottom) {
						continue;
					}
					if (currentBottom == baseBottom) {
						int widthNow = ((Segment)filtered.get(k)).bottom - ((Segment)filtered.get(k)).top;
						int widthRef = ((Segment)filtered.get(base)).bottom - ((Segment)filtered.get(base)).top;
						if (widthNow <= widthRef) {
							continue;
						}
					}
					base = k;
				}

				// Each far-enough segment defines a slope of top and bottom relative to the base
				// segment, with at most 0.015 rows per column, i.e. 1.5 rows over 100 columns.
				// Every segment whose top and bottom fit that slope within diffThresh is
				// collected, the base included. When no segment passes, filtered stays as it was.
				Segment minY = (Segment)filtered.get(base);
				int bestCount = -99;
				ArrayList best = filtered;
				for (int k = 0; k < ys.length; k++) {
					// Segments within maxSpreadPerLine columns of the base are not used to fit a
					// slope, since a short horizontal distance makes the slope unreliable.
					if (Math.abs(ys[k] - ys[base]) < maxSpreadPerLine) {
						continue;
					}
					double tiltStart = (((Segment)filtered.get(k)).top - minY.top) / (ys[k] - ys[base]);
					double tiltEnd = (((Segment)filtered.get(k)).bottom - minY.bottom) / (ys[k] - ys[base]);
					if (Math.abs(tiltStart) > 0.015 || Math.abs(tiltEnd) > 0.015) {
						continue;
					}
					ArrayList choice = new ArrayList();
					for (int i = 0; i < ys.length; i++) {
						Segment msl = (Segment)filtered.get(i);
						if (Math.abs(msl.top - minY.top - (ys[i] - ys[base]) * tiltStart) <= diffThresh
							&& Math.abs(msl.bottom - minY.bottom - (ys[i] - ys[base]) * tiltEnd) <= diffThresh) {
							choice.add(msl);
						}
					}
					double[] distinct = new double[choice.size()];
					for (int i = 0; i < distinct.length; i++) {
						distinct[i] = (((Segment)choice.get(i)).left + ((Segment)choice.get(i)).right) / 2.0;
					}
					Arrays.sort(distinct);
					// Fitted x-positions closer than sameStartEndThreshold collapse into one,
					// keeping the later value. Pairs still closer than 6% of the width count
					// against the choice.
					ArrayList finalYs = new ArrayList();
					for (int i = 0; i < distinct.length; i++) {
						double current = distinct[i];
						if (!finalYs.isEmpty() && current - ((Double)finalYs.get(finalYs.size() - 1)).doubleValue() < sameStartEndThreshold) {
							finalYs.set(finalYs.size() - 1, current);
						} else {
							finalYs.add(current);
						}
					}

					int closeCount = 0;
					for (int i = 0; i + 1 < finalYs.size(); i++) {
						if (((Double)finalYs.get(i + 1)).doubleValue() - ((Double)finalYs.get(i)).doubleValue() < widthD * 0.06) {
							closeCount++;
						}
					}

					// The score is the number of distinct positions minus twice the number of
					// close pairs. Five positions with one close pair score 3. bestCount starts at
					// −99, so the first fitted choice always replaces the fallback, and ties keep
					// the earlier choice.
					int score = finalYs.size() - closeCount * 2;
					if (score > bestCount) {
						bestCount = score;
						best = choice;
					}
				}
				filtered = best;
			}

			// The three lists run in parallel: x-position, thick flag and weight. The weight is
			// the length relative to medianWidth, plus 0.3 for thick segments.
			ArrayList yValues = new ArrayList();
			ArrayList thickFlags = new ArrayList();
			ArrayList yWeights = new ArrayList();

			for (int i = 0; i < filtered.size(); i++) {
				Segment msl = (Segment)filtered.get(i);
				int y = (msl.left + msl.right) / 2;
				double width = (msl.bottom - msl.top) / (double)medianWidth;
				if (msl.thick) {
					width += 0.3;
				}
				int last = yValues.size() - 1;
				// A position within sameStartEndThreshold of the previous entry is folded into it.
				// The entry takes the new x and the larger weight, and becomes thick when either
				// segment is thick or the two lie within clear columns, so a pair of close strokes
				// reads as a double line.
				if (last >= 0 && y - ((Integer)yValues.get(last)).intValue() < sameStartEndThreshold) {
					boolean spanning = ((Boolean)thickFlags.get(last)).booleanValue() ||
						msl.thick ||
						y - ((Integer)yValues.get(last)).intValue() <= clear;
					thickFlags.set(last, spanning);
					yValues.set(last, y);
					yWeights.set(last, Math.max(((Double)yWeights.get(last)).doubleValue(), width));
				} else {
					yValues.add(y);
					thickFlags.add(msl.thick);
					yWeights.add(width);
				}
			}

			// 間隔が極端に狭い組があれば、重みの小さい方を取り除く
			while (yValues.size() >= 3) {
				// Each pass removes one position from the tightest gap, as long as that gap is
				// under 45% of the upper-median gap. Gaps [100, 20, 100] have a median of 100, so
				// 20 triggers a removal, and the loop ends once no gap is that small or only two
				// positions remain.
				int[] diffs = new int[yValues.size() - 1];
				for (int k = 0; k + 1 < yValues.size(); k++) {
					diffs[k] = ((Integer)yValues.get(k + 1)).intValue() - ((Integer)yValues.get(k)).intValue();
				}
				int removeIndex = 0;
				for (int k = 1; k < diffs.length; k++) {
					if (diffs[k] < diffs[removeIndex]) {
						removeIndex = k;
					}
				}
				int[] the = (int[])diffs.clone();
				Arrays.sort(the);
				double gapMedian = the[the.length / 2];
				if (diffs[removeIndex] >= gapMedian * 0.45) {
					break;
				}
				double weight = ((Double)yWeights.get(removeIndex)).doubleValue();
				double nextWeight = ((Double)yWeights.get(removeIndex + 1)).doubleValue();
				// The lighter of the two positions is removed. On equal weight the left one is
				// removed, except at index 0, where the right one goes. If the pick is the last
				// position and it weighs at least as much as its left neighbour, the neighbour is
				// removed instead.
				if (!(weight < nextWeight) && (weight != nextWeight || removeIndex <= 0)) {
					removeIndex++;
				}
				if (removeIndex == yValues.size() - 1 &&
					((Double)yWeights.get(removeIndex)).doubleValue() >= ((Double)yWeights.get(removeIndex - 1)).doubleValue()) {
					removeIndex--;
				}
				yValues.remove(removeIndex);
				thickFlags.remove(removeIndex);
				yWeights.remove(removeIndex);
			}
			if (yValues.size() >= 3) {
				// After pruning, the block needs at least three positions, an upper-median gap of
				// at least consecutiveLineGap, and a total spread of at least 30% of the width. A
				// block that fails produces no candidate.
				int[] gaps = new int[yValues.size() - 1];
				for (int k = 0; k + 1 < yValues.size(); k++) {
					gaps[k] = ((Integer)yValues.get(k + 1)).intValue() - ((Integer)yValues.get(k)).intValue();
				}
				int[] sortedGaps = (int[])gaps.clone();
				Arrays.sort(sortedGaps);
				double narrowGap = sortedGaps[sortedGaps.length / 2];
				if (narrowGap < consecutiveLineGap) {
					continue;
				}
				if (((Integer)yValues.get(yValues.size() - 1)).intValue() - ((Integer)yValues.get(0)).intValue() < widthD * 0.3) {
					continue;
				}

				// 上端・下端の中央値からブロックの縦範囲を決める。
				int[] tops = new int[filtered.size()];
				// Tops and bottoms are sorted separately, so centerStart and centerEnd are
				// independent medians. The analysed range reaches a third of medianWidth beyond
				// them, but never past the outermost top or bottom.
				int[] bottoms = new int[filtered.size()];
				ArrayList thickSpan = new ArrayList();
				for (int k = 0; k < tops.length; k++) {
					tops[k] = ((Segment)filtered.get(k)).top;
					bottoms[k] = ((Segment)filtered.get(k)).bottom;
					if (!((Segment)filtered.get(k)).thick) {
						thickSpan.add(Integer.valueOf(((Segment)filtered.get(k)).right - ((Segment)filtered.get(k)).left));
					}
				}
				Arrays.sort(tops);
				Arrays.sort(bottoms);
				Collections.sort(thickSpan);
				if (thickSpan.isEmpty()) {
					thickSpan.add(Integer.valueOf(tolerance));
				}
				int mideleIndex = tops.length / 2;
				int centerStart = tops[mideleIndex];
				int centerEnd = bottoms[mideleIndex];
				int staffTop = tops[0];
				int widthScale = medianWidth / 3;
				int analyzeStart = Math.max(staffTop, centerStart - widthScale);
				int analyzeEnd = Math.min(bottoms[tops.length - 1], widthScale + centerEnd);

				// Dark pixels are counted per column over the analysed rows. left and right become
				// the first and last columns with at least two of them and bound the row
				// horizontally.
				int[] nonBlankCount = new int[W];
				for (int row = Math.max(0, analyzeStart); row < Math.min(limit, analyzeEnd); row++) {
					int rowBase = row * W;
					for (int col = 0; col < W; col++) {
						if (mask[rowBase + col]) {
							nonBlankCount[col]++;
						}
					}
				}
				int left = -1;
				int right = -1;
				for (int col = 0; col < W; col++) {
					if (nonBlankCount[col] < 2) {
						continue;
					}
					if (left < 0) {
						left = col;
					}
					right = col;
				}
				// 右端が画像の端に接している場合は、その手前の黒い列を右端にする
				if (right >= 0 && right >= 0.985 * widthD) {
					// The scan starts from the right, skips columns in the last 1.5% of the width,
					// and stops at the first column with two or more dark pixels. right moves
					// there only if that column is more than 3% of the width inward, and left is
					// cleared when it also lay at the border.
					for (int col = W - 1; col >= 0; col--) {
						if (nonBlankCount[col] < 2 || !(col < 0.985 * widthD)) {
							continue;
						}
						if (right - col > 0.03 * widthD) {
							if (left >= 0 && left >= 0.985 * widthD) {
								right = col;
								left = -1;
							} else {
								right = col;
							}
						}
						break;
					}
				}

				// Vertical fields are divided by the height and x-positions by the width. scaleX
				// stores medianWidth over the height. scaleY stores the upper-median column span
				// of the thin segments, or tolerance when all are thick.
				SampleSeries line = new SampleSeries();
				line.start = analyzeStart / heightD;
				line.end = analyzeEnd / heightD;
				line.first = centerStart / heightD;
				line.last = centerEnd / heightD;
				line.values = new double[yValues.size()];
				line.flags = new boolean[yValues.size()];
				for (int i = 0; i < line.values.length; i++) {
					line.values[i] = ((Integer)yValues.get(i)).intValue() / widthD;
					line.flags[i] = ((Boolean)thickFlags.get(i)).booleanValue();
				}
				line.scaleX = medianWidth / heightD;
				line.scaleY = ((Integer)thickSpan.get(thickSpan.size() / 2)).intValue() / widthD;
				// When no column reached two dark pixels, offsetX and offsetY fall back to the
				// first and last separator positions.
				line.offsetX = (left < 0 ? ((Integer)yValues.get(0)).intValue() : left) / widthD;
				line.offsetY = (right < 0 ? ((Integer)yValues.get(yValues.size() - 1)).intValue() : right) / widthD;

				//--------------------------------------------------
				// 8. 線分の上端・下端の左右どちらかに黒が続くものを数える
				//--------------------------------------------------
				int aloneA = 0;
				// fillA is the share of segments that have a fully dark horizontal stretch beside
				// them near the top rows (top−2 to top+2) or the bottom rows (bottom−3 to
				// bottom+1), on either side between _3px and halfStaffHeight. fillB is the share
				// of thick segments.
				int aloneB = 0;
				for (int j = 0; j < filtered.size(); j++) {
					Segment msl = (Segment)filtered.get(j);
					boolean top = false;
					for (int y = 0; y < 2; y++) {
						int rowStart = y == 0 ? msl.top - 2 : msl.bottom - 3;
						int rowEnd = y == 0 ? msl.top + 2 : msl.bottom + 1;
						for (int check = rowStart; check <= rowEnd; check++) {
							if (check < 0 || check >= limit) {
								continue;
							}
							// isRangeClear returns true for an empty range. A segment within _3px
							// of the left border clips its left range to nothing and therefore
							// counts toward fillA.
							if (isRangeClear(mask, W, check, msl.right + _3px, msl.right + halfStaffHeight) ||
								isRangeClear(mask, W, check, Math.max(0, msl.left - halfStaffHeight), Math.max(0, msl.left - _3px))) {
								top = true;
								break;
							}
						}
						if (top) {
							break;
						}
					}

					if (top) {
						aloneA++;
					}
					if (msl.thick) {
						aloneB++;
					}
				}

				line.fillA = aloneA / (double)filtered.size();
				line.fillB = aloneB / (double)filtered.size();
				// entries records every segment of the block, including those filtered out, as {x,
				// top, bottom} fractions. addRowsFromStaves uses them to look for a stroke at the
				// page's right edge.
				for (int j = 0; j < block.size(); j++) {
					Segment msl = (Segment)block.get(j);
					line.entries.add(new double[]{(msl.left + msl.right) / 2.0 / widthD, msl.top / heightD, msl.bottom / heightD});
				}
				staves.add(line);
			}
		}

		return staves;
	}

	/**
	 * Scales a per-1000-pixel measure by px and rounds it with ScoreUtil.roundToLong.
	 */
	public static int scaleCoord(int base, double px) {
		return (int)ScoreUtil.roundToLong(base * px);
	}

	// 指定行の [start, end) がすべて黒なら true (範囲が空の場合も true)
	public static boolean isRangeClear(boolean[] mask, int W, int y, int start, int end) {
		// Both bounds are clamped to [0, W]. The row y is not checked, so callers keep it inside
		// the mask, as the step-8 loop does with its limit test.
		int from = Math.max(0, Math.min(W, start));
		int to = Math.max(0, Math.min(W, end));
		if (from >= to) {
			return true;
		}
		for (int x = from; x < to; x++) {
			if (!mask[y * W + x]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Measures a 25-column band around targetX, from centerX−12 to centerX+12, over the rows
	 * between the two ratios. It reports how dark the best column is (scale), whether the band is
	 * mostly light (locked), whether it holds exactly two solid strokes (expanded), and whether
	 * the best column is broken into several long dashes (visible). An inverted or empty row range
	 * returns the Options unchanged.
	 */
	public static Options analyzeColumn(BinaryBitmap bitmap, double targetX, double topRatio, double bottomRatio) {
		Options options = new Options();

		int W = bitmap.width;
		int centerX = (int)ScoreUtil.roundToLong(W * targetX);
		int top = Math.max(0, (int)ScoreUtil.roundToLong(bitmap.height * topRatio));
		int bottom = Math.min(bitmap.height, (int)ScoreUtil.roundToLong(bitmap.height * bottomRatio));

		if (bottom <= top) {
			return options;
		}

		int left = Math.max(0, centerX - 12);
		int right = Math.min(W, centerX + 13);
		int bandWidth = Math.max(0, right - left);
		int[] counts = new int[bandWidth];
		int fullWidth = bottom - top;

		int bestIndex = -1;
		int total = 0;
		int blockStrokeCount = 0;

		for (int index = 0; index < bandWidth; index++) {
			int count = bitmap.countBlack(left + index, top, bottom);
			counts[index] = count;
			total += count;

			// ほぼ全体が黒い列の連なりの数を数える
			boolean solid = count >= fullWidth * 0.88;
			// A solid column is at least 88% dark. A new stroke is counted only where a solid
			// column follows a non-solid one, so two separate solid groups give blockStrokeCount
			// 2.
			blockStrokeCount += solid && (index == 0 || counts[index - 1] < fullWidth * 0.88) ? 1 : 0;
		}

		// Over 100 rows and 25 columns, a band is locked when it holds at most 0.26×2500 = 650
		// dark pixels, or 1075 when two solid strokes were seen.
		double total2 = blockStrokeCount == 2 ? 0.43 : 0.26;
		options.locked = total <= total2 * fullWidth * bandWidth;
		options.expanded = blockStrokeCount == 2;

		// The best column is the darkest within ±4 of centerX. Ties keep the leftmost, and
		// bestIndex is an absolute column, so counts is indexed by bestIndex−left.
		for (int col = left; col < right; col++) {
			if (Math.abs(col - centerX) > 4) {
				continue;
			}
			if (bestIndex < 0 || counts[col - left] > counts[bestIndex - left]) {
				bestIndex = col;
			}
		}
		if (bestIndex < 0) {
			return options;
		}

		double scale = counts[bestIndex - left] / (double)fullWidth;
		options.scale = scale;
		if (options.locked && scale >= 0.47 && scale <= 0.86) {
			// The dash test runs only on light bands whose best column is 47–86% dark. For 200
			// rows, edge is 15 and band is 28. visible then needs no dark run longer than 92 rows,
			// at least three runs of 15 or more, and some dark pixel in both the top and bottom 28
			// rows.
			int edge = Math.max(2, (int)ScoreUtil.roundToLong(0.075 * fullWidth));
			int red = 0;
			int green = 0;
			int blue = 0;
			for (int y = top; y < bottom; y++) {
				if (bitmap.isBlack(bestIndex, y)) {
					red++;
				} else {
					if (red <= 0) {
						continue;
					}
					green = Math.max(green, red);
					blue += red >= edge ? 1 : 0;
					red = 0;
				}
			}
			// A run that reaches the bottom row has not been closed by a white pixel, so it is
			// counted here.
			if (red > 0) {
				green = Math.max(green, red);
				blue += red >= edge ? 1 : 0;
			}
			int band = Math.max(1, fullWidth / 7);
			options.visible = green <= fullWidth * 0.46 && blue >= 3 &&
				bitmap.countBlack(bestIndex, top, top + band) > 0 &&
				bitmap.countBlack(bestIndex, bottom - band, bottom) > 0;
		}

		return options;
	}

	// 指定位置付近の列で最も長い黒の連なり {長さ, 開始行, 終了行} を返す。4 画素以下の途切れはつなぐ。
	public static int[] longestRun(BinaryBitmap bitmap, double targetX, int top, int bottom, int tolerance) {
		// Each column within ±tolerance of the target is scanned. A gap of more than 4 rows
		// between dark pixels ends a run, and the length spans from the first to the last dark
		// pixel, gaps included. Dark rows 10–20, 23–30 and 40 give the run 10–30 of length 21.
		// Ties keep the first run found, and no dark pixel yields {0, 0, 0}.
		int W = bitmap.width;
		int centerX = (int)ScoreUtil.roundToLong(targetX * W);
		int[] best = new int[]{0, 0, 0};
		for (int candidate = Math.max(0, centerX - tolerance); candidate <= Math.min(W - 1, centerX + tolerance); candidate++) {
			int current = -1;
			int previous = -1;
			for (int probe = Math.max(0, top); probe < Math.min(bitmap.height, bottom); probe++) {
				if (!bitmap.isBlack(candidate, probe)) {
					continue;
				}
				if (current < 0) {
					current = probe;
					previous = current;
				} else {
					if (probe - previous > 4) {
						int runLength = previous - current + 1;
						if (runLength > best[0]) {
							best[0] = runLength;
							best[1] = current;
							best[2] = previous;
						}
						current = probe;
					}
					previous = probe;
				}
			}
			if (current >= 0) {
				int runLength = previous - current + 1;
				if (runLength > best[0]) {
					best[0] = runLength;
					best[1] = current;
					best[2] = previous;
				}
			}
		}
		return best;
	}

	// 縦の範囲が重なるボックスを行にまとめ、行ごとに左から並べる
	public static ArrayList groupRows(ArrayList boxes) {
		// Box positions are copied into Bounds. Boxes are processed in PositionComparator(bounds,
		// 1) order, and each joins the first earlier group whose accumulated range overlaps it by
		// more than half of the shorter height.
		ArrayList bounds = new ArrayList();
		for (RectBounds box : (ArrayList<RectBounds>)boxes) {
			bounds.add(new Bounds(box));
		}
		int size = bounds.size();
		Integer[] order = new Integer[size];
		for (int i = 0; i < size; i++) {
			order[i] = i;
		}
		Arrays.sort(order, new PositionComparator(bounds, 1));
		ArrayList groups = new ArrayList();
		ArrayList ranges = new ArrayList();
		for (int i = 0; i < size; i++) {
			int index = order[i];
			Bounds bound = (Bounds)bounds.get(index);
			int target = -1;
			for (int group = 0; group < ranges.size(); group++) {
				double[] range = (double[])ranges.get(group);
				if (Math.min(bound.bottom, range[1]) - Math.max(bound.top, range[0])
					> Math.min(bound.bottom - bound.top, range[1] - range[0]) * 0.5) {
					target = group;
					break;
				}
			}
			if (target >= 0) {
				((List)groups.get(target)).add(Integer.valueOf(index));
				double[] range = (double[])ranges.get(target);
				range[0] = Math.min(range[0], bound.top);
				range[1] = Math.max(range[1], bound.bottom);
			} else {
				ArrayList group = new ArrayList();
				group.add(Integer.valueOf(index));
				groups.add(group);
				ranges.add(new double[]{bound.top, bound.bottom});
			}
		}
		// RangeData.indices point into the input list, ordered within a row by
		// PositionComparator(bounds, 2). top and bottom hold the row's accumulated range, and rows
		// are finally ordered by SortComparator(4).
		ArrayList rows = new ArrayList();
		for (int i = 0; i < groups.size(); i++) {
			List members = (List)groups.get(i);
			Collections.sort(members, new PositionComparator(bounds, 2));
			RangeData row = new RangeData();
			row.indices = new int[members.size()];
			for (int k = 0; k < row.indices.length; k++) {
				row.indices[k] = (Integer)members.get(k);
			}
			row.top = ((double[])ranges.get(i))[0];
			row.bottom = ((double[])ranges.get(i))[1];
			rows.add(row);
		}
		Collections.sort(rows, new SortComparator(4));
		return rows;
	}

	// ボックスを統合済みにし、その統合先を参照していたボックスを新しい統合先に付け替える
	public static void markMerged(ArrayList list, int index, int target) {
		// The absorbed box keeps its place in the list so that indices held elsewhere stay valid.
		// It is only flagged, and its attributes and samples are cleared.
		RectBounds box = (RectBounds)list.get(index);
		box.flipped = true;
		box.index = -1;
		box.selected = false;
		box.hidden = false;
		box.highlighted = false;
		box.colorIndex = 0;
		box.muted = false;
		box.locked = false;
		box.bold = false;
		box.italic = false;
		box.underlined = false;
		box.samples = null;
		// Any box whose index pointed at the absorbed box now points at target, so chains of
		// merges resolve to the surviving box.
		for (RectBounds other : (ArrayList<RectBounds>)list) {
			if (other.index == index) {
				other.index = target;
			}
		}
	}

	public static int countDark(BinaryBitmap bitmap, boolean[] mask, boolean cropped, int limit, int col, int start, int end) {
		// The cropped mask uses its own gray threshold and has only limit rows, so cropped counts
		// read it directly. Uncropped counts go to bitmap.countBlack.
		if (!cropped) {
			return bitmap.countBlack(col, start, end);
		}
		// Columns outside the image count as zero. Rows are clipped to [0, limit), so a range past
		// the crop adds nothing.
		int count = 0;
		if (col >= 0) {
			int W = bitmap.width;
			if (col < W) {
				for (int row = Math.max(0, start); row < Math.min(limit, end); row++) {
					if (mask[W * row + col]) {
						count++;
					}
				}
			}
		}
		return count;
	}

	// 二つの行の間で、左端のすぐ左に黒がある行の割合
	public static double gapCoverage(BinaryBitmap bitmap, ArrayList rows, ArrayList bounds, int upperIndex, int lowerIndex) {
		RangeData upper = (RangeData)rows.get(upperIndex);
		RangeData lower = (RangeData)rows.get(lowerIndex);
		int count = 0;
		// The strip runs from 0.06 of the width left of the leftmost first box in either row to
		// 0.004 right of it. Rows run from the middle of the upper row to the middle of the lower
		// row.
		double left = Math.min(((Bounds)bounds.get(upper.indices[0])).left, ((Bounds)bounds.get(lower.indices[0])).left);
		int height = bitmap.height;
		double heightD = height;
		int top = (int)((upper.top + upper.bottom) / 2.0 * heightD);
		int bottom = (int)((lower.top + lower.bottom) / 2.0 * heightD);
		double from = Math.max(0.0, left - 0.06);
		int W = bitmap.width;
		double widthD = W;
		int fromX = (int)(from * widthD);
		int toX = Math.min(W, (int)((left + 0.004) * widthD));
		// Each row counts at most once, when any strip pixel in it is dark. A continuous bracket
		// line left of both rows gives a value near 1, and an empty band returns 0.
		if (bottom > top && toX > fromX) {
			for (int row = Math.max(0, top); row < Math.min(height, bottom); row++) {
				for (int col = fromX; col < toX; col++) {
					if (bitmap.isBlack(col, row)) {
						count++;
						break;
					}
				}
			}
			return (double)count / (bottom - top);
		}
		return 0.0;
	}

	// 既存のボックスと重ならない候補の行から、不足しているボックスを補う
	public static void addRowsFromStaves(SongListParser state, BinaryBitmap bitmap, ArrayList boxes, ArrayList staves) {
		// original is a snapshot taken before any insertion. existing and bounds are built from
		// it, so boxes added for one candidate are not seen when checking the next.
		ArrayList original = new ArrayList(boxes);
		ArrayList existing = new ArrayList();
		for (RectBounds box : (ArrayList<RectBounds>)original) {
			existing.add(new Bounds(box));
		}
		ArrayList bounds = new ArrayList();
		for (RectBounds box : (ArrayList<RectBounds>)original) {
			bounds.add(new Bounds(box));
		}
		// heights is the list state.entries itself. The current box heights are appended to it
		// near the end, so later calls see them.
		List heights = (List)state.entries;
		ArrayList allHeights = new ArrayList(heights);
		for (Bounds bound : (ArrayList<Bounds>)bounds) {
			allHeights.add(Double.valueOf(bound.bottom - bound.top));
		}
		if (!allHeights.isEmpty()) {
			medianOfList(allHeights);
		}
		int size = staves.size();
		boolean[] matched = new boolean[size];
		ArrayList metrics = new ArrayList();
		// A candidate matches the existing boxes when, for at least half of its separator gaps,
		// the gap midpoint lies within 0.01 of a box that overlaps the candidate vertically by
		// more than 30%. With 5 separators there are 4 gaps, so 2 covered gaps suffice.
		for (int i = 0; i < size; i++) {
			SampleSeries staff = (SampleSeries)staves.get(i);
			double span = staff.last - staff.first;
			ArrayList overlapping = new ArrayList();
			for (Bounds bound : (ArrayList<Bounds>)bounds) {
				if (Math.min(staff.last, bound.bottom) - Math.max(staff.first, bound.top) > Math.min(span, bound.bottom - bound.top) * 0.3) {
					overlapping.add(bound);
				}
			}
			int covered = 0;
			double[] values = staff.values;
			for (int k = 0; k + 1 < values.length; k++) {
				double middle = (values[k] + values[k + 1]) / 2.0;
				for (Bounds bound : (ArrayList<Bounds>)overlapping) {
					if (bound.left - 0.01 <= middle && middle <= bound.right + 0.01) {
						covered++;
						break;
					}
				}
			}
			boolean hit = covered >= (values.length - 1) / 2.0;
			matched[i] = hit;
			if (hit) {
				metrics.add(new double[]{staff.scaleX, staff.scaleY});
			}
		}
		// Reference height and thickness are medians of the matched candidates' scaleX and scaleY.
		// With no match in this call, the {scaleX, scaleY} pairs stored in state.source by earlier
		// calls are used instead.
		List reference = metrics.isEmpty() ? (List)state.source : metrics;
		boolean hasReference = !reference.isEmpty();
		double medianThickness;
		double medianHeight;
		if (hasReference) {
			int count = reference.size();
			double[] scaleXs = new double[count];
			double[] scaleYs = new double[reference.size()];
			for (int i = 0; i < count; i++) {
				scaleXs[i] = ((double[])reference.get(i))[0];
				scaleYs[i] = ((double[])reference.get(i))[1];
			}
			medianHeight = medianOf(scaleXs);
			medianThickness = medianOf(scaleYs);
		} else {
			medianHeight = 0.0;
			medianThickness = 0.0;
		}
		ArrayList rightEdges = new ArrayList();
		for (Bounds bound : (ArrayList<Bounds>)bounds) {
			rightEdges.add(Double.valueOf(bound.right));
		}
		// Right edges come from the current boxes, or from state.title when there are no boxes.
		List edgeSource = rightEdges.isEmpty() ? (List)state.title : rightEdges;
		// Sorted tops of matched candidates give typical row-to-row spacing, used to test whether
		// an unmatched candidate sits one step above the first row.
		ArrayList matchedTops = new ArrayList();
		for (int i = 0; i < size; i++) {
			if (matched[i]) {
				matchedTops.add(Double.valueOf(((SampleSeries)staves.get(i)).first));
			}
		}
		Collections.sort(matchedTops);
		ArrayList topGaps = new ArrayList();
		for (int i = 0; i + 1 < matchedTops.size(); i++) {
			topGaps.add(Double.valueOf(((Double)matchedTops.get(i + 1)).doubleValue() - ((Double)matchedTops.get(i)).doubleValue()));
		}
		// Without boxes, minTop is 1.0 so any candidate counts as above the boxes, and minLeft is
		// 0.
		double minLeft;
		double minTop;
		if (!bounds.isEmpty()) {
			minTop = Double.MAX_VALUE;
			minLeft = Double.MAX_VALUE;
			for (Bounds bound : (ArrayList<Bounds>)bounds) {
				minTop = Math.min(minTop, bound.top);
				minLeft = Math.min(minLeft, bound.left);
			}
		} else {
			minTop = 1.0;
			minLeft = 0.0;
		}
		ArrayList splits = new ArrayList();
		for (int i1 = 0; i1 < size; i1++) {
			SampleSeries staff = (SampleSeries)staves.get(i1);
			// Only unmatched candidates with fillA under 0.5 and fillB at most 0.5 are considered,
			// and only when reference metrics exist.
			if (matched[i1] || !hasReference || !(staff.fillA < 0.5 && staff.fillB <= 0.5)) {
				continue;
			}
			// より大きい近くの候補に含まれるものは除く
			boolean covered = false;
			// A candidate is skipped when another candidate at least 1.25 times taller, with three
			// or more separators and the same fill limits, lies within 80% of its own height
			// vertically.
			for (int i2 = 0; i2 < size; i2++) {
				if (i2 == i1) {
					continue;
				}
				SampleSeries other = (SampleSeries)staves.get(i2);
				double gap = Math.max(staff.first - other.last, other.first - staff.last);
				if (other.scaleX >= staff.scaleX * 1.25 && gap <= (other.last - other.first) * 0.8 && other.fillA < 0.5
					&& other.fillB <= 0.5 && other.values.length >= 3) {
					covered = true;
					break;
				}
			}
			if (covered) {
				continue;
			}
			// Height must be 0.8–3 times the reference. Thickness may be at most twice the
			// reference plus 0.001875, and at least 0.6 times it when the reference is 0.001875 or
			// more.
			double ratio = staff.scaleX / medianHeight;
			if (!(ratio >= 0.8 && ratio <= 3.0)) {
				continue;
			}
			double thickness = staff.scaleY;
			if (thickness > medianThickness * 2.0 + 0.001875 || (medianThickness >= 0.001875 && thickness < medianThickness * 0.6)
				|| edgeSource.isEmpty()) {
				continue;
			}
			int count = edgeSource.size();
			double[] edges = new double[count];
			for (int k = 0; k < count; k++) {
				edges[k] = (Double)edgeSource.get(k);
			}
			Arrays.sort(edges);
			// The index count×9/10 picks a high percentile. With 10 edges it is index 9, the
			// largest, and with 5 edges it is index 4.
			double rightEdge = edges[count * 9 / 10];
			double span = staff.last - staff.first;
			// entryAtEdge is true when some segment of the candidate's block lies within 0.03 of
			// rightEdge, covers at least 70% of the candidate's height, and is no taller than 1.8
			// times it.
			boolean entryAtEdge = false;
			for (double[] entry : (List<double[]>)staff.entries) {
				if (Math.abs(entry[0] - rightEdge) <= 0.03 && Math.min(entry[2], staff.last) - Math.max(entry[1], staff.first) >= 0.7 * span
					&& entry[2] - entry[1] <= 1.8 * span) {
					entryAtEdge = true;
					break;
				}
			}
			boolean alignedTop;
			// alignedTop is true for a candidate ending above the first box, at 0.6–1.6 typical
			// row spacings above the first matched row. Its first separator must also be within
			// 0.03 of the leftmost box, and its right extent must reach rightEdge−0.02.
			if (!topGaps.isEmpty() && !matchedTops.isEmpty() && staff.last <= minTop + 0.005) {
				double gap = medianOfList(topGaps);
				double offset = (Double)matchedTops.get(0) - staff.first;
				alignedTop = offset >= gap * 0.6 && offset <= gap * 1.6 && Math.abs(staff.values[0] - minLeft) < 0.03
					&& staff.offsetY >= rightEdge - 0.02;
			} else {
				alignedTop = false;
			}
			boolean[] flags = staff.flags;
			// A candidate is kept if its last separator is within 0.04 of rightEdge, or it has an
			// edge segment, a thick last separator or top alignment.
			if (Math.abs(rightEdge - staff.lastValue()) > 0.04 && !entryAtEdge && !flags[flags.length - 1] && !alignedTop) {
				continue;
			}
			ArrayList positions = new ArrayList();
			for (double value : staff.values) {
				positions.add(Double.valueOf(value));
			}
			double firstPosition = (Double)positions.get(0);
			double left = staff.offsetX;
			// The left extent becomes an extra first position when it lies more than 0.0375 left
			// of the first separator. That turns an open first cell into a box.
			if (firstPosition - left > 0.0375) {
				positions.add(0, Double.valueOf(left));
			}
			// rightEdge is replaced by the candidate's own right extent, except for a top-aligned
			// candidate whose extent lies more than 0.01 past rightEdge.
			if (!alignedTop || !(staff.offsetY > rightEdge + 0.01)) {
				rightEdge = staff.offsetY;
			}
			if (rightEdge - (Double)positions.get(positions.size() - 1) > 0.0375 && !flags[flags.length - 1]) {
				positions.add(Double.valueOf(rightEdge));
			}
			// Each consecutive pair of positions becomes a box spanning start to end, with
			// coordinates rounded to four decimals. regular requires 1–8 cells, no cell narrower
			// than 0.06 and none wider than 0.6.
			ArrayList rowBoxes = new ArrayList();
			double maxGap = -Double.MAX_VALUE;
			double minGap = Double.MAX_VALUE;
			for (int k = 0; k + 1 < positions.size(); k++) {
				double from = (Double)positions.get(k);
				double to = (Double)positions.get(k + 1);
				double gap = to - from;
				minGap = Math.min(minGap, gap);
				maxGap = Math.max(maxGap, gap);
				rowBoxes.add(RectBounds.fromCorners(round4(from), round4(staff.start), round4(to), round4(staff.end)));
			}
			int cells = positions.size() - 1;
			SlotState split = new SlotState();
			split.candidate = staff;
			split.boxes = rowBoxes;
			split.regular = cells >= 1 && cells <= 8 && minGap >= 0.06 && maxGap <= 0.6;
			splits.add(split);
		}
		// 重なる候補のうち、縦に大きいものだけを残す
		ArrayList chosen = new ArrayList();
		// A split is dropped when another split overlapping it by more than 30% is taller, or
		// equally tall and starting lower. It is also dropped when any split at all is at least
		// 1.7 times its height.
		for (int i1 = 0; i1 < splits.size(); i1++) {
			SlotState split = (SlotState)splits.get(i1);
			SampleSeries staff = split.candidate;
			double span = staff.end - staff.start;
			boolean dominated = false;
			for (int i3 = 0; i3 < splits.size() && !dominated; i3++) {
				SlotState other = (SlotState)splits.get(i3);
				double otherEnd = other.candidate.end;
				double otherSpan = otherEnd - other.candidate.start;
				if (i3 != i1 && Math.min(otherEnd, split.candidate.end) - Math.max(other.candidate.start, split.candidate.start) > Math.min(span, otherSpan) * 0.3
					&& (otherSpan > span || otherSpan == span && other.candidate.start > split.candidate.start)) {
					dominated = true;
				}
			}
			if (!dominated) {
				for (SlotState other : (ArrayList<SlotState>)splits) {
					if (other.candidate.end - other.candidate.start >= 1.7 * span) {
						dominated = true;
						break;
					}
				}
				if (!dominated) {
					chosen.add(split);
				}
			}
		}
		// State is updated only after the references were read, so this call used only values from
		// earlier calls.
		for (Bounds bound : (ArrayList<Bounds>)bounds) {
			heights.add(Double.valueOf(bound.bottom - bound.top));
		}
		((List)state.source).addAll(metrics);
		((List)state.title).addAll(rightEdges);
		for (SlotState split : (ArrayList<SlotState>)chosen) {
			List rowBoxes;
			if (split.regular) {
				rowBoxes = split.boxes;
			} else {
				// 等間隔でない場合は、左右端が一致する既存ボックスの並びを使う
				SampleSeries staff = split.candidate;
				// Irregular splits borrow horizontal edges from an existing lane. Boxes in
				// PositionComparator(rowBounds, 0) order join the first lane whose last box
				// overlaps them by more than half of the shorter height.
				ArrayList rowBounds = new ArrayList();
				for (RectBounds box : (ArrayList<RectBounds>)original) {
					rowBounds.add(new Bounds(box));
				}
				int count = rowBounds.size();
				Integer[] order = new Integer[count];
				for (int i1 = 0; i1 < count; i1++) {
					order[i1] = i1;
				}
				Arrays.sort(order, new PositionComparator(rowBounds, 0));
				ArrayList lanes = new ArrayList();
				for (int i1 = 0; i1 < count; i1++) {
					Bounds bound = (Bounds)rowBounds.get(order[i1]);
					int target = -1;
					for (int i2 = 0; i2 < lanes.size(); i2++) {
						List lane = (List)lanes.get(i2);
						Bounds last = (Bounds)lane.get(lane.size() - 1);
						if (Math.min(bound.bottom, last.bottom) - Math.max(bound.top, last.top)
							> Math.min(bound.bottom - bound.top, last.bottom - last.top) * 0.5) {
							target = i2;
							break;
						}
					}
					if (target >= 0) {
						((List)lanes.get(target)).add(bound);
					} else {
						ArrayList lane = new ArrayList();
						lane.add(bound);
						lanes.add(lane);
					}
				}
				List bestLane = null;
				double bestDistance = 0.0;
				for (List lane : (ArrayList<List>)lanes) {
					ArrayList sorted = new ArrayList(lane);
					Collections.sort(sorted, new SortComparator(3));
					Bounds firstBound = (Bounds)sorted.get(0);
					Bounds lastBound = (Bounds)sorted.get(sorted.size() - 1);
					// A lane qualifies with 2–8 boxes whose outer edges are each within 0.05 of
					// the candidate's left and right extent. The qualifying lane closest in height
					// is used, and without one the split adds nothing.
					double distance = Math.min(Math.abs(firstBound.top - staff.end), Math.abs(staff.start - firstBound.bottom));
					if (sorted.size() >= 2 && sorted.size() <= 8 && Math.abs(firstBound.left - staff.offsetX) < 0.05
						&& Math.abs(lastBound.right - staff.offsetY) < 0.05) {
						if (bestLane == null || distance < bestDistance) {
							bestLane = sorted;
							bestDistance = distance;
						}
					}
				}
				if (bestLane == null) {
					rowBoxes = null;
				} else {
					ArrayList built = new ArrayList();
					for (Bounds bound : (List<Bounds>)bestLane) {
						built.add(RectBounds.fromCorners(bound.left, staff.start, bound.right, staff.end));
					}
					rowBoxes = built;
				}
				if (rowBoxes == null) {
					continue;
				}
			}
			ArrayList missing = new ArrayList();
			for (RectBounds box : (List<RectBounds>)rowBoxes) {
				double left = box.left;
				double top = box.top;
				double right = box.width + left;
				double bottom = box.height + top;
				boolean overlaps = false;
				for (Bounds bound : (ArrayList<Bounds>)existing) {
					// A new box counts as present when an existing box overlaps it vertically by
					// more than 30% and contains its horizontal midpoint within 0.005.
					if (Math.min(bound.bottom, bottom) - Math.max(bound.top, top) > Math.min(bound.bottom - bound.top, bottom - top) * 0.3) {
						double middle = (left + right) / 2.0;
						if (bound.left - 0.005 <= middle && middle <= bound.right + 0.005) {
							overlaps = true;
							break;
						}
					}
				}
				if (!overlaps) {
					missing.add(box);
				}
			}
			if (!missing.isEmpty()) {
				SampleSeries staff = split.candidate;
				double middle = (staff.start + staff.end) / 2.0;
				// Missing boxes are inserted before the first box whose centre lies below the
				// candidate's middle, or at the end. marked makes mergeNarrowBoxes leave them
				// alone.
				int insertAt = boxes.size();
				for (int i1 = 0; i1 < boxes.size(); i1++) {
					RectBounds box = (RectBounds)boxes.get(i1);
					if (box.height / 2.0 + box.top > middle) {
						insertAt = i1;
						break;
					}
				}
				for (RectBounds box : (ArrayList<RectBounds>)missing) {
					box.marked = true;
				}
				boxes.addAll(insertAt, missing);
			}
		}
	}

	/**
	 * Returns consecutive gaps. An array of length 0 or 1 gives an empty array.
	 */
	public static double[] differences(double[] values) {
		int count = Math.max(0, values.length - 1);
		double[] result = new double[count];
		for (int i = 0; i < count; i++) {
			result[i] = values[i + 1] - values[i];
		}
		return result;
	}

	/**
	 * The first value fills the high 32 bits. The second is masked so a negative value does not
	 * sign-extend over them; {1, −1} packs to 0x00000001FFFFFFFF.
	 */
	public static long packPair(int[] pair) {
		return (long)pair[0] << 32 | pair[1] & 0xffffffffL;
	}

	// 線の連なりが基準と一致すれば 1、一部だけ重なれば -1、それ以外は 0
	public static int classifyEdge(int[] run, double length, double top, double bottom) {
		int result = 0;
		double runLength = run[0];
		double runTop = run[1];
		double runBottom = run[2];
		// A run shorter than 70% of the reference, or whose centre is more than 40% of the length
		// from the reference centre, gives 0. With reference length 100 at rows 10–110, run {85,
		// 20, 104} passes both tests and, with both ends within 25 rows, returns 1.
		if (!(runLength < 0.7 * length) && !(Math.abs((runTop + runBottom) / 2.0 - (top + bottom) / 2.0) > 0.4 * length)) {
			if (runLength >= 0.8 * length) {
				double tolerance = 0.25 * length;
				if (Math.abs(runTop - top) <= tolerance && Math.abs(runBottom - bottom) <= tolerance) {
					return 1;
				}
			}
			result = -1;
		}
		return result;
	}

	// 区切り位置の列からボックスを作る。既存と一致するものは再利用し、端の属性を引き継ぐ
	public static ArrayList buildBoxes(double[] positions, double top, double bottom, List existing) {
		ArrayList result = new ArrayList();
		for (int i = 0; i + 1 < positions.length; i++) {
			double from = positions[i];
			double to = positions[i + 1];
			// An existing box is reused only when its top and bottom equal the requested ones
			// exactly and both horizontal edges agree within 1e-8. A null existing list always
			// creates new boxes.
			RectBounds match = null;
			if (existing != null) {
				for (RectBounds box : (List<RectBounds>)existing) {
					double y = box.top;
					if (y == top && y + box.height == bottom && Math.abs(box.left - from) < 1e-08
						&& Math.abs(box.left + box.width - to) < 1e-08) {
						match = box;
						break;
					}
				}
			}
			if (match != null) {
				result.add(match);
			} else {
				// A new box inherits selected from any existing box whose left edge is within
				// 0.009 of its left, and hidden from one whose right edge is within 0.009 of its
				// right. It inherits highlighted from one whose left lies in [from−0.009,
				// to−0.009).
				RectBounds created = RectBounds.fromCorners(from, top, to, bottom);
				if (existing != null) {
					for (RectBounds other : (List<RectBounds>)existing) {
						if (other.selected && Math.abs(other.left - from) <= 0.009) {
							created.selected = true;
						}
						if (other.hidden && Math.abs(other.left + other.width - to) <= 0.009) {
							created.hidden = true;
						}
						if (other.highlighted) {
							double x = other.left;
							if (x >= from - 0.009 && x < to - 0.009) {
								created.highlighted = true;
							}
						}
					}
				}
				result.add(created);
			}
		}
		return result;
	}

	// 区切りの揃った上下の行のうち、間に縦の黒線があるものを一つの行に統合する
	public static void mergeStackedRows(ArrayList list, ScaledImage image) {
		// The TreeMap maps an absorbed box index to its target. Its ascending key order fixes the
		// order in which attributes are copied.
		TreeMap map = new TreeMap();
		ArrayList bounds = new ArrayList();
		for (RectBounds box : (ArrayList<RectBounds>)list) {
			bounds.add(new Bounds(box));
		}
		ArrayList rows = groupRows(list);
		if (rows.size() >= 2) {
			ArrayList pairs = new ArrayList();
			for (int i = 0; i + 1 < rows.size(); i++) {
				RangeData upper = (RangeData)rows.get(i);
				RangeData lower = (RangeData)rows.get(i + 1);
				int[] upperIndices = upper.indices;
				// Candidate pairs are adjacent rows with the same number of boxes (at least two).
				// They may overlap by up to 0.003 or be apart by up to 35% of the shorter height.
				// All left edges must align within 0.012, and all right edges except the last,
				// whose width may differ.
				if (upperIndices.length == lower.indices.length && upperIndices.length >= 2) {
					double minHeight = Math.min(upper.bottom - upper.top, lower.bottom - lower.top);
					double gap = lower.top - upper.bottom;
					if (-0.003 <= gap && gap <= minHeight * 0.35) {
						int length = upper.indices.length;
						boolean aligned = true;
						for (int k = 0; k < length; k++) {
							Bounds upperBound = (Bounds)bounds.get(upper.indices[k]);
							Bounds lowerBound = (Bounds)bounds.get(lower.indices[k]);
							if (!(Math.abs(upperBound.left - lowerBound.left) < 0.012
								&& (k == length - 1 || Math.abs(upperBound.right - lowerBound.right) < 0.012))) {
								aligned = false;
								break;
							}
						}
						if (aligned) {
							pairs.add(Integer.valueOf(i));
						}
					}
				}
			}
			if (!pairs.isEmpty()) {
				// The bitmap is built only when some pair exists, at a size clamped between 1600
				// and 3000 from the image width.
				BinaryBitmap bitmap = BinaryBitmap.create(image, Math.min(Math.max(image.width, 1600), 3000));
				if (bitmap != null) {
					HashSet pairSet = new HashSet(pairs);
					ArrayList coverages = new ArrayList();
					for (int i = 0; i + 1 < rows.size(); i++) {
						if (!pairSet.contains(i)) {
							coverages.add(Double.valueOf(gapCoverage(bitmap, rows, bounds, i, i + 1)));
						}
					}
					Collections.sort(coverages);
					boolean hasCoverage = !coverages.isEmpty();
					// The median coverage of non-candidate gaps is the baseline. A pair merges
					// only when its coverage is at least 0.88 and at least 0.3 above that
					// baseline, or when there is no baseline.
					double medianCoverage = hasCoverage ? ((Double)coverages.get(coverages.size() / 2)).doubleValue() : 0.0;
					ArrayList merges = new ArrayList();
					for (Integer pair : (ArrayList<Integer>)pairs) {
						int index = pair;
						int next = index + 1;
						double coverage = gapCoverage(bitmap, rows, bounds, index, next);
						if (coverage >= 0.88 && (!hasCoverage || coverage - medianCoverage >= 0.3)) {
							// If the pair above or below is also a candidate with coverage within
							// 0.3 of this one, nothing distinguishes this pair and it is left
							// alone.
							int previous = index - 1;
							boolean distinct = !(pairSet.contains(previous)
								&& !(coverage - gapCoverage(bitmap, rows, bounds, previous, index) >= 0.3));
							if (distinct && pairSet.contains(next) && !(coverage - gapCoverage(bitmap, rows, bounds, next, index + 2) >= 0.3)) {
								distinct = false;
							}
							if (distinct) {
								merges.add(Integer.valueOf(index));
							}
						}
					}
					for (Integer merge : (ArrayList<Integer>)merges) {
						int index = merge;
						int[] upperIndices = ((RangeData)rows.get(index)).indices;
						int[] lowerIndices = ((RangeData)rows.get(index + 1)).indices;
						for (int k = 0; k < Math.min(upperIndices.length, lowerIndices.length); k++) {
							// Lower boxes map to the upper boxes at the same position. An index
							// already used as a source or target is not mapped again, so a box is
							// never both absorbed and a target within one pass.
							if (!map.containsKey(lowerIndices[k]) && !map.containsKey(upperIndices[k])) {
								map.put(lowerIndices[k], upperIndices[k]);
							}
						}
					}
				}
			}
		}
		for (Object item : map.entrySet()) {
			Map.Entry entry = (Map.Entry)item;
			RectBounds source = (RectBounds)list.get((Integer)entry.getKey());
			RectBounds target = (RectBounds)list.get((Integer)entry.getValue());
			target.selected = target.selected || source.selected;
			target.hidden = target.hidden || source.hidden;
			target.highlighted = target.highlighted || source.highlighted;
			// Boolean attributes are OR-ed. colorIndex and count are taken from the source only
			// when the target has 0.
			if (target.colorIndex == 0) {
				target.colorIndex = source.colorIndex;
			}
			target.muted = target.muted || source.muted;
			target.locked = target.locked || source.locked;
			target.bold = target.bold || source.bold;
			target.italic = target.italic || source.italic;
			target.underlined = target.underlined || source.underlined;
			if (target.count == 0) {
				target.count = source.count;
			}
			float[] targetScores = target.samples;
			int targetLength = targetScores == null ? 0 : targetScores.length;
			float[] sourceScores = source.samples;
			int sourceLength = sourceScores == null ? 0 : sourceScores.length;
			// Samples of equal length are merged by element-wise maximum. A target without samples
			// receives a copy of the source's, and samples of different non-zero lengths leave the
			// target unchanged.
			if (targetLength == sourceLength) {
				for (int k = 0; k < sourceLength; k++) {
					target.samples[k] = Math.max(target.samples[k], source.samples[k]);
				}
			} else if (targetLength == 0) {
				target.samples = (float[])sourceScores.clone();
			}
			// The source stays in the list flagged as absorbed, and its index now holds the
			// target's position.
			source.flipped = true;
			source.index = (Integer)entry.getValue();
			source.selected = false;
			source.hidden = false;
			source.highlighted = false;
			source.colorIndex = 0;
			source.muted = false;
			source.locked = false;
			source.bold = false;
			source.italic = false;
			source.underlined = false;
			source.samples = null;
		}
	}

	/**
	 * Averages the two middle values, so [3, 5, 8, 10] gives 6.5. An empty list fails on the array
	 * access.
	 */
	public static double medianColumn(ArrayList runs, int column) {
		int size = runs.size();
		int[] values = new int[size];
		for (int i = 0; i < size; i++) {
			values[i] = ((int[])runs.get(i))[column];
		}
		Arrays.sort(values);
		return (values[(size - 1) / 2] + values[size / 2]) / 2.0;
	}

	/**
	 * Returns the upper median for even sizes. Callers check that the list is not empty first.
	 */
	public static double medianOfList(ArrayList list) {
		int size = list.size();
		double[] values = new double[size];
		for (int i = 0; i < size; i++) {
			values[i] = (Double)list.get(i);
		}
		Arrays.sort(values);
		return values[size / 2];
	}

	/**
	 * Sorts a copy so the caller's order is kept. Returns the upper median; [1, 4] gives 4.
	 */
	public static double medianOf(double[] values) {
		double[] sorted = (double[])values.clone();
		Arrays.sort(sorted);
		return sorted[sorted.length / 2];
	}

	// 幅の狭いボックスを、縦線の有無を見て隣のボックスに統合する
	public static void mergeNarrowBoxes(ArrayList list, BinaryBitmap bitmap) {
		// Rows come from one groupRows call, so indices stay valid because merges only flag boxes.
		// Position 0 is never tested, since a narrow box is merged into a neighbour only through
		// the pairs tested below.
		for (RangeData row : (ArrayList<RangeData>)groupRows(list)) {
			int[] indices = row.indices;
			if (indices.length < 3) {
				continue;
			}
			for (int i = 1; i < indices.length; i++) {
				int index = indices[i];
				// box is a copy used for reading and for union into the neighbour. The list entry
				// itself is changed only through markMerged.
				RectBounds box = ((RectBounds)list.get(index)).copy();
				if (box.flipped || box.marked) {
					continue;
				}
				int others = indices.length - 1;
				double[] widths = new double[others];
				int filled = 0;
				for (int member : indices) {
					if (member != index) {
						widths[filled] = ((RectBounds)list.get(member)).width;
						filled++;
					}
				}
				Arrays.sort(widths);
				int half = others / 2;
				// The median is taken over the other boxes of the row. A box narrower than 40% of
				// it is treated as a sliver; in a row of widths 0.2, 0.2, 0.2 and 0.05, 0.05 is
				// under 0.08.
				double medianWidth = others % 2 == 1 ? widths[half] : (widths[half - 1] + widths[half]) / 2.0;
				if (!(box.width < medianWidth * 0.4)) {
					continue;
				}
				int nextPosition = i + 1;
				int next = nextPosition < indices.length ? indices[nextPosition] : -1;
				int previous = indices[i - 1];
				// Touching means the shared edge agrees within 0.005 and the neighbour has been
				// neither merged nor inserted.
				boolean touchesNext = next >= 0 && !((RectBounds)list.get(next)).flipped && !((RectBounds)list.get(next)).marked
					&& Math.abs(((RectBounds)list.get(next)).left - (box.left + box.width)) < 0.005;
				RectBounds previousBox = (RectBounds)list.get(previous);
				boolean touchesPrevious = !previousBox.flipped && !previousBox.marked
					&& Math.abs(box.left - (previousBox.left + previousBox.width)) < 0.005;
				if (next >= 0 && touchesNext && i < indices.length - 1) {
					RectBounds nextCopy = ((RectBounds)list.get(next)).copy();
					RectBounds nextBox = (RectBounds)list.get(next);
					// This merge into the next box needs no pixel test. One box must have
					// colorIndex 1, neither may have 2, the next box must be hidden and
					// unselected, and the narrow box not hidden.
					int kind = box.colorIndex;
					if ((kind == 1 || nextCopy.colorIndex == 1) && kind != 2 && nextCopy.colorIndex != 2 && nextCopy.hidden && !box.hidden
						&& !nextCopy.selected) {
						nextBox.union(box);
						nextBox.colorIndex = 1;
						nextBox.selected = box.selected;
						nextBox.highlighted = box.highlighted || nextCopy.highlighted;
						nextBox.muted = box.muted || nextCopy.muted;
						nextBox.italic = box.italic || nextCopy.italic;
						if (nextBox.count == 0) {
							nextBox.count = box.count;
						}
						markMerged(list, index, next);
						continue;
					}
				}
				if (!touchesNext && !touchesPrevious) {
					continue;
				}
				ArrayList rowBounds = new ArrayList();
				for (int member : indices) {
					rowBounds.add(new Bounds((RectBounds)list.get(member)));
				}
				double top = Double.MAX_VALUE;
				double bottom = -Double.MAX_VALUE;
				for (Bounds bound : (ArrayList<Bounds>)rowBounds) {
					top = Math.min(top, bound.top);
					bottom = Math.max(bottom, bound.bottom);
				}
				// Rows are scanned from half a row height above the row to half a row height
				// below, clipped to the image.
				double margin = (bottom - top) * 0.5;
				double from = Math.max(0.0, top - margin);
				double heightD = bitmap.height;
				int rowStart = (int)(from * heightD);
				int rowEnd = (int)(Math.min(1.0, bottom + margin) * heightD);
				int tolerance = Math.max(3, bitmap.width / 400);
				// The narrow box's own edges are excluded from the reference columns. Other box
				// edges, deduplicated within 0.004, supply runs that show how long a real
				// separator is here.
				double[] edges = {((Bounds)rowBounds.get(i)).left, ((Bounds)rowBounds.get(i)).right};
				ArrayList columns = new ArrayList();
				for (Bounds bound : (ArrayList<Bounds>)rowBounds) {
					double[] sides = {bound.left, bound.right};
					for (int k = 0; k < 2; k++) {
						double x = sides[k];
						boolean known = false;
						for (Object value : columns) {
							if (Math.abs(((Double)value).doubleValue() - x) < 0.004) {
								known = true;
								break;
							}
						}
						if (!known) {
							columns.add(Double.valueOf(x));
						}
					}
				}
				Collections.sort(columns);
				// 他の区切り線の長さを基準にして、狭いボックスの左右の線を判定する
				ArrayList runs = new ArrayList();
				for (int k = 1; k + 1 < columns.size(); k++) {
					if (awayFromEdges(edges, (Double)columns.get(k))) {
						runs.add(longestRun(bitmap, ((Double)columns.get(k)).doubleValue(), rowStart, rowEnd, tolerance));
					}
				}
				// When fewer than two inner columns exist, the outer row edges are added to the
				// references.
				if (runs.size() < 2) {
					runs.clear();
					for (Double column : (ArrayList<Double>)columns) {
						double x = column;
						if (awayFromEdges(edges, x)) {
							runs.add(longestRun(bitmap, x, rowStart, rowEnd, tolerance));
						}
					}
				}
				IntPair match = null;
				if (runs.size() >= 2) {
					double runLength = medianColumn(runs, 0);
					double runTop = medianColumn(runs, 1);
					double runBottom = medianColumn(runs, 2);
					// Reference runs shorter than 20 pixels are too weak to judge, and the box is
					// left as is.
					if (runLength >= 20.0) {
						int[] leftRun = longestRun(bitmap, edges[0], rowStart, rowEnd, tolerance);
						int[] rightRun = longestRun(bitmap, edges[1], rowStart, rowEnd, tolerance);
						match = new IntPair();
						match.left = classifyEdge(leftRun, runLength, runTop, runBottom);
						match.right = classifyEdge(rightRun, runLength, runTop, runBottom);
					}
				}
				if (match == null) {
					continue;
				}
				// A full line on the left edge with no line on the right edge means the sliver
				// belongs to the next box. That merge also requires highlighting on one of the
				// two, the sliver not hidden and the next box not selected.
				if (next >= 0 && touchesNext && match.right == 0 && match.left == 1
					&& ((box.highlighted || ((RectBounds)list.get(next)).highlighted) && !box.hidden && !((RectBounds)list.get(next)).selected)) {
					RectBounds nextCopy = ((RectBounds)list.get(next)).copy();
					RectBounds nextBox = (RectBounds)list.get(next);
					nextBox.union(box);
					nextBox.selected = box.selected || nextCopy.selected;
					nextBox.highlighted = box.highlighted || nextCopy.highlighted;
					int kind = box.colorIndex;
					if (kind != 0) {
						nextBox.colorIndex = kind;
					}
					nextBox.muted = box.muted || nextCopy.muted;
					nextBox.italic = box.italic || nextCopy.italic;
					if (nextBox.count == 0) {
						nextBox.count = box.count;
					}
					markMerged(list, index, next);
					continue;
				}
				// The mirror case: a full line on the right with none on the left merges the
				// sliver into the previous box. That needs highlighting on one of them, the sliver
				// not selected and the previous box not hidden.
				if (touchesPrevious && match.left == 0 && match.right == 1 && (box.highlighted || ((RectBounds)list.get(previous)).highlighted) && !box.selected
					&& !((RectBounds)list.get(previous)).hidden) {
					RectBounds previousCopy = ((RectBounds)list.get(previous)).copy();
					RectBounds target = (RectBounds)list.get(previous);
					target.union(box);
					target.hidden = box.hidden || previousCopy.hidden;
					target.locked = box.locked || previousCopy.locked;
					target.bold = box.bold || previousCopy.bold;
					target.underlined = box.underlined || previousCopy.underlined;
					target.highlighted = box.highlighted || previousCopy.highlighted;
					if (previousCopy.colorIndex == 0) {
						target.colorIndex = box.colorIndex;
					}
					if (target.count == 0) {
						target.count = box.count;
					}
					markMerged(list, index, previous);
				}
			}
		}
	}

	/**
	 * Linear scan; true at the first value within tolerance inclusive.
	 */
	public static boolean containsNear(double[] values, double target, double tolerance) {
		for (double value : values) {
			if (Math.abs(value - target) <= tolerance) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tolerance 0.004 is strict on both edges, so a column exactly 0.004 away counts as away.
	 */
	public static boolean awayFromEdges(double[] edges, double x) {
		return !(Math.abs(edges[0] - x) < 0.004) && !(Math.abs(edges[1] - x) < 0.004);
	}

	/**
	 * splitSpread enables the two-page split, and the recursive calls pass false so a half is
	 * never split again.
	 */
	public static ArrayList detectBoxes(ScaledImage image, SongListParser state, boolean splitSpread) {
		BinaryBitmap bitmap = BinaryBitmap.create(image, 1600);
		int colorTop = image.refFromRow;
		int imageHeight = image.height;
		int[] colors = image.referenceRgb;
		int imageWidth = image.width;
		if (splitSpread && bitmap != null) {
			// 横長の画像は中央の余白か綴じ線で左右に分けて検出する
			int width = bitmap.width;
			double widthD = width;
			int height = bitmap.height;
			double[] gutter;
			// Only images at least 1.25 times wider than tall are tested. Rows from 2% to 90% of
			// the height are used, so headers and footers do not break a blank gutter.
			if (widthD >= height * 1.25) {
				int rowStart = height / 50;
				int rowEnd = height * 9 / 10;
				int center = width / 2;
				int span = rowEnd - rowStart;
				int threshold = Math.max(1, span / 500);
				int left = center;
				// The scan walks outward from the centre while columns hold at most span/500
				// (minimum 1) dark pixels, limited to 42–58% of the width. For width 1600, a blank
				// of 32 columns on each side of centre marks a gutter at its midpoint.
				while (left > width * 42 / 100 && bitmap.countBlack(left - 1, rowStart, rowEnd) <= threshold) {
					left--;
				}
				int right = center;
				while (right < width * 58 / 100 && bitmap.countBlack(right, rowStart, rowEnd) <= threshold) {
					right++;
				}
				int minimumGap = width / 50;
				if (center - left >= minimumGap && right - center >= minimumGap) {
					double middle = (left + right) / (widthD * 2.0);
					gutter = new double[]{middle, middle};
				} else {
					// Without a wide blank, the test looks within ±1% of centre for a thin line at
					// least 70% dark and no wider than max(2, width/150). It needs blank margins
					// of width/320 on both sides, and each half then ends at the midpoint of its
					// blank margin.
					int band = width / 100;
					int from = center - band;
					int to = band + center;
					int first = -1;
					int last = -1;
					for (int x = from; x < to; x++) {
						if (bitmap.countBlack(x, rowStart, rowEnd) >= span * 7 / 10) {
							if (first < 0) {
								first = x;
							}
							last = x;
						}
					}
					if (first >= 0 && last - first + 1 <= Math.max(2, width / 150)) {
						int after = last + 1;
						int blankLeft = first;
						while (blankLeft > from && bitmap.countBlack(blankLeft - 1, rowStart, rowEnd) <= threshold) {
							blankLeft--;
						}
						int blankRight = after;
						while (blankRight < to && bitmap.countBlack(blankRight, rowStart, rowEnd) <= threshold) {
							blankRight++;
						}
						int minimumBlank = width / 320;
						if (first - blankLeft >= minimumBlank && blankRight - last - 1 >= minimumBlank) {
							gutter = new double[2];
							double scale = widthD * 2.0;
							gutter[0] = (first + blankLeft) / scale;
							gutter[1] = (after + blankRight) / scale;
						} else {
							gutter = null;
						}
					} else {
						gutter = null;
					}
				}
			} else {
				gutter = null;
			}
			ArrayList combined = null;
			if (gutter != null) {
				double imageWidthD = imageWidth;
				// Gutter fractions are applied to the full-resolution image width. Both halves
				// share one fresh SongListParser, so the second half can use the statistics
				// collected on the first.
				int[][] ranges = new int[][]{
					{0, (int)ScoreUtil.roundToLong(gutter[0] * imageWidthD)},
					{(int)ScoreUtil.roundToLong(gutter[1] * imageWidthD), imageWidth}
				};
				SongListParser halfState = new SongListParser(0);
				combined = new ArrayList();
				for (int half = 0; half < 2; half++) {
					int sliceLeft = ranges[half][0];
					int sliceWidth = ranges[half][1] - sliceLeft;
					int from = Math.max(0, sliceLeft);
					int to = Math.min(imageWidth, sliceLeft + sliceWidth);
					ScaledImage slice;
					if (to > from && imageHeight > 0) {
						int cropWidth = to - from;
						// Gray and colour rows are copied row by row into tightly packed arrays.
						// Colour rows start at colorTop, so source rows are offset by colorTop,
						// and the copy starts at row 0 when colorTop is negative.
						byte[] gray = new byte[cropWidth * imageHeight];
						for (int row = 0; row < imageHeight; row++) {
							System.arraycopy(image.pixels, row * imageWidth + from, gray, row * cropWidth, cropWidth);
						}
						int[] cropColors;
						int cropColorTop;
						if (colors != null && imageHeight > colorTop) {
							int firstColorRow = Math.max(0, colorTop);
							cropColorTop = firstColorRow;
							cropColors = new int[(imageHeight - firstColorRow) * cropWidth];
							for (int row = firstColorRow; row < imageHeight; row++) {
								System.arraycopy(colors, (row - colorTop) * imageWidth + from, cropColors, (row - firstColorRow) * cropWidth, cropWidth);
							}
						} else {
							cropColors = null;
							cropColorTop = 0;
						}
						slice = new ScaledImage(cropWidth, imageHeight, gray, cropColors, cropColorTop);
					} else {
						slice = null;
					}
					if (slice == null) {
						combined = null;
						break;
					}
					ArrayList found = detectBoxes(slice, halfState, false);
					ArrayList kept = new ArrayList();
					for (RectBounds box : (ArrayList<RectBounds>)found) {
						if (!box.flipped) {
							kept.add(box);
						}
					}
					// A half is accepted only with at least three rows of two or more unmerged
					// boxes spanning half the slice width, and with those rows covering at least
					// 23% of the height. Otherwise the whole image is processed unsplit.
					ArrayList wideRows = new ArrayList();
					for (RangeData row : (ArrayList<RangeData>)groupRows(kept)) {
						int[] rowIndices = row.indices;
						if (rowIndices.length >= 2) {
							RectBounds lastBox = (RectBounds)kept.get(rowIndices[rowIndices.length - 1]);
							if (lastBox.left + lastBox.width - ((RectBounds)kept.get(row.indices[0])).left >= 0.5) {
								wideRows.add(row);
							}
						}
					}
					if (wideRows.size() < 3
						|| !(((RangeData)wideRows.get(wideRows.size() - 1)).bottom - ((RangeData)wideRows.get(0)).top >= 0.23)) {
						combined = null;
						break;
					}
					// Slice x-coordinates are mapped back with x×sliceWidth + sliceLeft over the
					// full width. Merge indices are shifted by the number of boxes from the first
					// half, since every found box is appended in order.
					int offset = combined.size();
					for (RectBounds box : (ArrayList<RectBounds>)found) {
						double x = box.left;
						double w = box.width;
						double scale = sliceWidth;
						box.left = (x * scale + sliceLeft) / imageWidthD;
						box.width = w * scale / imageWidthD;
						int merged = box.index;
						if (merged >= 0) {
							box.index = merged + offset;
						}
						combined.add(box);
					}
				}
			}
			if (combined != null) {
				return combined;
			}
		}
		if (bitmap == null) {
			return new ArrayList();
		}
		// Median box height, together with heights remembered in state, sets the minimum candidate
		// length at half of that median. With no heights the minimum is 0.
		ArrayList boxes = ScoreUtil.detectMeasures(bitmap);
		ArrayList heights = new ArrayList((List)state.entries);
		for (RectBounds box : (ArrayList<RectBounds>)boxes) {
			heights.add(Double.valueOf(box.height));
		}
		ArrayList staves = detectLines(bitmap, heights.isEmpty() ? 0.0 : medianOfList(heights) * 0.5, -1.0);
		// The bottom-band search runs only when some box or candidate reaches 85.3% of the page
		// height.
		boolean nearBottom = false;
		for (RectBounds box : (ArrayList<RectBounds>)boxes) {
			if (box.top >= 0.853) {
				nearBottom = true;
				break;
			}
		}
		if (!nearBottom) {
			for (SampleSeries staff : (ArrayList<SampleSeries>)staves) {
				if (staff.first >= 0.853) {
					nearBottom = true;
					break;
				}
			}
		}
		// 画像下部の色付きの帯を探す
		RectBounds banner = null;
		if (nearBottom && colors != null) {
			// The bottom 14% of the image is resampled to 1000 columns, with rows scaled by the
			// same factor to keep the aspect ratio. The shifts 16, 8 and 0 take the three channels
			// from each packed int.
			int bandTop = (int)ScoreUtil.roundToLong(imageHeight * 0.86);
			int bandHeight = imageHeight - bandTop;
			if (bandHeight > 0 && bandTop >= colorTop) {
				int rows = Math.max(1, (int)ScoreUtil.roundToLong(bandHeight * 1000.0 / imageWidth));
				byte[][] channels = new byte[3][];
				for (int channel = 0; channel < 3; channel++) {
					byte[] values = new byte[imageWidth * bandHeight];
					int shift = 16 - channel * 8;
					for (int y = 0; y < bandHeight; y++) {
						for (int x = 0; x < imageWidth; x++) {
							values[y * imageWidth + x] = (byte)(colors[(bandTop + y - colorTop) * imageWidth + x] >> shift);
						}
					}
					int width = image.width;
					channels[channel] = ScaledImage.resampleBytes(values, width, 0, 0, width, bandHeight, 1000, rows);
				}
				byte[] red = channels[0];
				byte[] green = channels[1];
				byte[] blue = channels[2];
				boolean[] yellow = new boolean[rows * 1000];
				int[] rowCounts = new int[rows];
				for (int row = 0; row < rows; row++) {
					for (int col = 0; col < 1000; col++) {
						int index = row * 1000 + col;
						int r = red[index] & 0xff;
						int g = green[index] & 0xff;
						int b = blue[index] & 0xff;
						// Yellow pixels need high red and green, blue between 85 and 175, and
						// green at least 62 above blue.
						if (r >= 225 && g >= 205 && b >= 85 && b <= 175 && g - b >= 62) {
							yellow[index] = true;
							rowCounts[row]++;
						}
					}
				}
				// A band is a run of resampled rows each with at least 180 yellow pixels. Its
				// height as a fraction of the page, bandRows×0.14/rows, must lie in 1.1–5.1%.
				int row = 0;
				search:
				while (row < rows) {
					if (rowCounts[row] < 180) {
						row++;
						continue;
					}
					int end;
					for (end = row; end < rows && rowCounts[end] >= 180; end++) {
					}
					int bandRows = end - row;
					double rowsD = rows;
					double ratio = bandRows * 0.14 / rowsD;
					if (ratio >= 0.011 && ratio <= 0.051) {
						int first = -1;
						int last = -1;
						int columns = 0;
						for (int col = 0; col < 1000; col++) {
							int count = 0;
							for (int r = row; r < end; r++) {
								if (yellow[r * 1000 + col]) {
									count++;
								}
							}
							// A column is yellow when at least 65% of the band rows are yellow
							// there. At least 180 such columns are needed, filling 65% of their
							// span, and red rows must sit within 6 rows of both the top and bottom
							// of the band.
							if (count * 100 >= bandRows * 65) {
								if (first < 0) {
									first = col;
								}
								columns++;
								last = col;
							}
						}
						if (columns >= 180 && columns * 100 >= (last - first) * 65 && hasRedBand(red, green, blue, rows, first, last, row)
							&& hasRedBand(red, green, blue, rows, first, last, end)) {
							// The banner rectangle adds small margins around the band and maps
							// rows back with 0.86 + row×0.14/rows.
							banner = RectBounds.fromCorners(first / 1000.0 - 0.012, row * 0.14 / rowsD + 0.86 - 0.007, last / 1000.0 + 0.012,
								end * 0.14 / rowsD + 0.86 + 0.008);
							break search;
						}
					}
					row = end;
				}
			}
		}
		// Boxes entirely inside the banner are removed now and again after addRowsFromStaves,
		// which may add boxes there.
		if (banner != null) {
			removeInside(boxes, banner);
		}
		// 区切りが等間隔に並ぶ横長の候補
		ArrayList gridStaves = new ArrayList();
		// Grid candidates have at least five separators spanning 62% of the width, a height of at
		// least 0.034, low fill ratios, and every gap within 0.58–1.58 of the median gap.
		for (SampleSeries staff : (ArrayList<SampleSeries>)staves) {
			double[] gaps = differences(staff.values);
			if (staff.values.length >= 5 && staff.lastValue() - staff.values[0] >= 0.62 && staff.scaleX >= 0.034 && staff.fillA <= 0.32
				&& staff.fillB <= 0.45 && gaps.length != 0) {
				double medianGap = medianOf(gaps);
				boolean even = true;
				for (double gap : gaps) {
					if (!(gap >= 0.58 * medianGap && gap <= 1.58 * medianGap)) {
						even = false;
						break;
					}
				}
				if (even) {
					gridStaves.add(staff);
				}
			}
		}
		ArrayList groups = new ArrayList();
		for (RangeData row : (ArrayList<RangeData>)groupRows(boxes)) {
			Buffers group = new Buffers();
			group.indices = new ArrayList();
			group.boxes = new ArrayList();
			for (int index : row.indices) {
				group.indices.add(Integer.valueOf(index));
				group.boxes.add((RectBounds)boxes.get(index));
			}
			groups.add(group);
		}
		// A grid candidate is used only when another grid candidate with the same separator count
		// and similar height lies at least one height away vertically, with every separator within
		// 0.022. Equal starts fail the distance test, so a candidate never pairs with itself.
		for (SampleSeries staff : (ArrayList<SampleSeries>)gridStaves) {
			// 同じ区切りを持つ別の候補があるものだけを使う
			boolean paired = false;
			for (SampleSeries other : (ArrayList<SampleSeries>)gridStaves) {
				if (other.values.length == staff.values.length && Math.abs(other.start - staff.start) >= Math.max(staff.scaleX, other.scaleX)) {
					double otherHeight = other.scaleX;
					double staffHeight = staff.scaleX;
					if (otherHeight >= 0.75 * staffHeight && otherHeight <= staffHeight * 1.33) {
						boolean same = true;
						for (int k = 0; k < staff.values.length; k++) {
							if (!(Math.abs(staff.values[k] - other.values[k]) <= 0.022)) {
								same = false;
								break;
							}
						}
						if (same) {
							paired = true;
							break;
						}
					}
				}
			}
			if (!paired) {
				continue;
			}
			// Member rows are those whose first box has its centre within the candidate's vertical
			// range, widened by 0.004.
			ArrayList members = new ArrayList();
			for (int i = 0; i < groups.size(); i++) {
				RectBounds first = (RectBounds)((Buffers)groups.get(i)).boxes.get(0);
				double middle = first.height / 2.0 + first.top;
				if (middle >= staff.start - 0.004 && middle <= staff.end + 0.004) {
					members.add(Integer.valueOf(i));
				}
			}
			if (members.isEmpty()) {
				continue;
			}
			ArrayList memberBoxes = new ArrayList();
			for (Integer member : (ArrayList<Integer>)members) {
				memberBoxes.addAll(((Buffers)groups.get(member.intValue())).boxes);
			}
			boolean allShort = true;
			for (RectBounds box : (ArrayList<RectBounds>)memberBoxes) {
				if (!(box.height < staff.scaleX * 0.81)) {
					allShort = false;
					break;
				}
			}
			boolean countMismatch = memberBoxes.size() != staff.values.length - 1;
			// Rows are rebuilt when the candidate spans several rows, when all member boxes are
			// shorter than 81% of it, or when the box count differs from the cell count. Every box
			// must still fit between the first and last separator within 0.025.
			if (members.size() > 1 || allShort || countMismatch) {
				boolean inside = true;
				for (RectBounds box : (ArrayList<RectBounds>)memberBoxes) {
					double x = box.left;
					if (!(x >= staff.values[0] - 0.025) || !(x + box.width <= staff.lastValue() + 0.025)) {
						inside = false;
						break;
					}
				}
				if (!inside) {
					continue;
				}
				// A single tall row of full-height boxes needs at least two interior separators
				// matching box right edges within 0.012 before its boxes are replaced.
				if (members.size() == 1 && !allShort) {
					int matches = 0;
					for (int k = 1; k + 1 < staff.values.length; k++) {
						for (RectBounds box : (ArrayList<RectBounds>)memberBoxes) {
							if (Math.abs(box.left + box.width - staff.values[k]) <= 0.012) {
								matches++;
								break;
							}
						}
					}
					if (matches < 2) {
						continue;
					}
				}
				Buffers merged = new Buffers();
				merged.indices = new ArrayList();
				for (Integer member : (ArrayList<Integer>)members) {
					int index = member;
					merged.indices.addAll(((Buffers)groups.get(index)).indices);
				}
				// Member groups are removed from the highest position down so that earlier
				// positions stay valid. The merged group takes the first member's place.
				for (int k = members.size() - 1; k >= 0; k--) {
					groups.remove(((Integer)members.get(k)).intValue());
				}
				merged.boxes = buildBoxes(staff.values, staff.start, staff.end, memberBoxes);
				merged.changed = true;
				groups.add(((Integer)members.get(0)).intValue(), merged);
			}
		}
		for (Buffers group : (ArrayList<Buffers>)groups) {
			ArrayList rowBoxes = group.boxes;
			if (rowBoxes.size() < 2) {
				continue;
			}
			RectBounds first = (RectBounds)rowBoxes.get(0);
			RectBounds last = (RectBounds)rowBoxes.get(rowBoxes.size() - 1);
			double rowHeight = first.height;
			double middle = rowHeight / 2.0 + first.top;
			// Only candidates whose range strictly contains the row's centre are considered for
			// this row.
			ArrayList crossing = new ArrayList();
			for (SampleSeries staff : (ArrayList<SampleSeries>)staves) {
				if (staff.first < middle && middle < staff.last) {
					crossing.add(staff);
				}
			}
			if (rowBoxes.size() >= 3) {
				// 行の 2 倍ほどの高さで、先頭に広い欄を持つ候補
				SampleSeries header = null;
				// A header candidate is 1.65–2.4 times the row height with 3–6 separators. Its
				// edges must match the row's outer edges, and it must have a lead cell 0.095–0.32
				// wide and gaps of 0.115–0.36. Every separator column must also be at least 78%
				// dark and pass the locked test.
				for (SampleSeries staff : (ArrayList<SampleSeries>)crossing) {
					double[] values = staff.values;
					double staffHeight = staff.scaleX;
					if (staffHeight >= 1.65 * rowHeight && staffHeight <= 2.4 * rowHeight && staff.fillA <= 0.15 && staff.fillB < 0.35
						&& values.length >= 3 && values.length <= 6 && Math.abs(staff.offsetX - first.left) <= 0.015
						&& Math.abs(staff.lastValue() - (last.left + last.width)) <= 0.029) {
						double lead = values[0] - staff.offsetX;
						if (lead >= 0.095 && lead <= 0.32 && staff.offsetY - staff.lastValue() <= 0.016) {
							boolean regular = true;
							for (int k = 0; k + 1 < values.length; k++) {
								double gap = values[k + 1] - values[k];
								if (!(gap >= 0.115) || !(gap <= 0.36)) {
									regular = false;
									break;
								}
							}
							if (regular) {
								for (double value : values) {
									Options column = analyzeColumn(bitmap, value, staff.first, staff.last);
									if (!(column.scale >= 0.78) || !column.locked) {
										regular = false;
										break;
									}
								}
								if (regular) {
									header = staff;
									break;
								}
							}
						}
					}
				}
				if (header != null) {
					double[] values = header.values;
					double[] positions = new double[values.length + 1];
					// The candidate's left extent is added as the first position, so the lead cell
					// becomes a box.
					positions[0] = header.offsetX;
					System.arraycopy(values, 0, positions, 1, values.length);
					group.changed = true;
					group.boxes = buildBoxes(positions, header.start, header.end, rowBoxes);
					continue;
				}
			}
			// Separator refinement runs only on rows whose boxes touch edge to edge within 0.005,
			// so the edges form one sequence.
			boolean contiguous = true;
			for (int k = 0; k + 1 < rowBoxes.size(); k++) {
				RectBounds box = (RectBounds)rowBoxes.get(k);
				if (!(Math.abs(box.left + box.width - ((RectBounds)rowBoxes.get(k + 1)).left) < 0.005)) {
					contiguous = false;
					break;
				}
			}
			if (contiguous) {
				double[] edges = new double[rowBoxes.size() + 1];
				edges[0] = first.left;
				for (int k = 0; k < rowBoxes.size(); k++) {
					RectBounds box = (RectBounds)rowBoxes.get(k);
					edges[k + 1] = box.left + box.width;
				}
				// Among crossing candidates 0.71–1.32 times the row height, the one whose centre
				// is nearest the row centre is used.
				SampleSeries nearest = null;
				for (SampleSeries staff : (ArrayList<SampleSeries>)crossing) {
					double staffHeight = staff.scaleX;
					if (staffHeight >= 0.71 * rowHeight && staffHeight <= 1.32 * rowHeight) {
						if (nearest == null
							|| Math.abs((staff.first + staff.last) / 2.0 - middle) < Math.abs((nearest.first + nearest.last) / 2.0 - middle)) {
							nearest = staff;
						}
					}
				}
				if (nearest == null) {
					continue;
				}
				double[] refined = refineSplits(edges, nearest, first, bitmap);
				if (!Arrays.equals(refined, edges)) {
					group.changed = true;
					double top = first.top;
					group.boxes = buildBoxes(refined, top, first.height + top, rowBoxes);
				}
			}
		}
		// Each changed group's boxes are placed at the smallest original index of its members. Its
		// other indices are dropped, and unchanged boxes keep their order.
		HashSet replaced = new HashSet();
		HashMap replacements = new HashMap();
		for (Buffers group : (ArrayList<Buffers>)groups) {
			if (!group.changed) {
				continue;
			}
			replaced.addAll(group.indices);
			replacements.put((Integer)Collections.min(group.indices), group.boxes);
		}
		if (!replacements.isEmpty()) {
			ArrayList rebuilt = new ArrayList();
			for (int i = 0; i < boxes.size(); i++) {
				List replacement = (List)replacements.get(i);
				if (replacement != null) {
					rebuilt.addAll(replacement);
				} else if (!replaced.contains(i)) {
					rebuilt.add((RectBounds)boxes.get(i));
				}
			}
			boxes = rebuilt;
		}
		addRowsFromStaves(state, bitmap, boxes, staves);
		if (banner != null) {
			removeInside(boxes, banner);
		}
		addHeaderRow(boxes, bitmap, staves);
		LayoutAnalyzer.analyzeLayout(boxes, image);
		mergeStackedRows(boxes, image);
		mergeNarrowBoxes(boxes, bitmap);
		return boxes;
	}

	// 帯の上端または下端付近に赤い行があるかを調べる
	public static boolean hasRedBand(byte[] red, byte[] green, byte[] blue, int rows, int first, int last, int row) {
		// Rows row−6 to row+5 are scanned. One row with red pixels on at least 45% of the band
		// width suffices; for first 100 and last 500 that is 180 pixels.
		for (int r = Math.max(0, row - 6); r < Math.min(rows, row + 6); r++) {
			int count = 0;
			for (int col = first; col <= last; col++) {
				int index = r * 1000 + col;
				int redValue = red[index] & 0xff;
				int greenValue = green[index] & 0xff;
				int blueValue = blue[index] & 0xff;
				if (redValue >= 145 && redValue - greenValue >= 95 && greenValue <= 115 && blueValue <= 95) {
					count++;
				}
			}
			if (count * 100 >= (last - first) * 45) {
				return true;
			}
		}
		return false;
	}

	public static void removeInside(ArrayList list, RectBounds area) {
		// Boxes are tested from the end so that removal does not shift unvisited indices. A box is
		// removed only when it lies completely within the area.
		for (int i = list.size() - 1; i >= 0; i--) {
			RectBounds box = (RectBounds)list.get(i);
			double x = box.left;
			double areaX = area.left;
			boolean inside;
			if (x >= areaX) {
				double y = box.top;
				double areaY = area.top;
				inside = y >= areaY && x + box.width <= areaX + area.width && y + box.height <= areaY + area.height;
			} else {
				inside = false;
			}
			if (inside) {
				list.remove(i);
			}
		}
	}

	// 先頭の行より上に、既存の候補と同じ区切りを持つ行があれば先頭に追加する
	public static void addHeaderRow(ArrayList boxes, BinaryBitmap bitmap, ArrayList staves) {
		if (boxes.isEmpty()) {
			return;
		}
		RectBounds first = (RectBounds)boxes.get(0);
		double top = first.top;
		double middle = first.height / 2.0 + top;
		// The first box must have its centre at or below 8% of the height, leaving room above it.
		if (!(middle >= 0.08)) {
			return;
		}
		// References are candidates centred at 8.5–28% of the height with at least four separators
		// and low fill ratios. They confirm that a new header row repeats their separators.
		ArrayList references = new ArrayList();
		for (SampleSeries staff : (ArrayList<SampleSeries>)staves) {
			double center = (staff.first + staff.last) / 2.0;
			if (center >= 0.085 && center <= 0.28 && staff.fillA <= 0.22 && staff.fillB <= 0.35 && staff.values.length >= 4) {
				references.add(staff);
			}
		}
		if (references.isEmpty()) {
			return;
		}
		// The header must be centred above min(0.112, first-box centre − 0.03). Rows are scanned
		// from 1.5% down to limit + 2.5% of the height.
		double limit = Math.min(0.112, middle - 0.03);
		int height = bitmap.height;
		double heightD = height;
		int scanTop = (int)(0.015 * heightD);
		int scanBottom = (int)((0.025 + limit) * heightD);
		if (scanBottom > scanTop && scanBottom < height) {
			int minimumRun = Math.max(3, (int)(heightD * 0.009));
			int hits = 0;
			// Every second column is checked for a dark run of at least 0.9% of the height
			// (minimum 3 pixels), half of whose pixels have gray 150–184. Two such columns are
			// enough to go on; otherwise nothing is added.
			for (int col = 1; col < bitmap.width; col += 2) {
				int W = bitmap.width;
				int run = 0;
				int gray = 0;
				for (int row = scanTop; row < scanBottom; row++) {
					int value = bitmap.pixels[row * W + col] & 0xff;
					if (value >= 185) {
						run = 0;
						gray = 0;
						continue;
					}
					run++;
					if (value >= 150) {
						gray++;
					}
					if (run >= minimumRun && gray >= minimumRun / 2) {
						hits++;
						break;
					}
				}
				if (hits >= 2) {
					break;
				}
			}
			if (hits < 2) {
				return;
			}
			// Lines are detected again on only the top scanBottom rows, with no minimum length, so
			// short header separators survive.
			for (SampleSeries staff : (ArrayList<SampleSeries>)detectLines(bitmap, 0.0, (double)scanBottom / height)) {
				double center = (staff.first + staff.last) / 2.0;
				// The header candidate needs at least four separators covering 60% of the width, a
				// first separator within 0.027 of its left extent, and gaps within 0.65–1.45 of
				// their median.
				if (!(center >= 0.035 && center <= limit && (staff.values.length >= 4 && staff.fillA <= 0.15))) {
					continue;
				}
				double right = staff.lastValue();
				double[] values = staff.values;
				double left = values[0];
				if (!(right - left >= 0.6 && left - staff.offsetX <= 0.027)) {
					continue;
				}
				double[] gaps = differences(values);
				double medianGap = medianOf(gaps);
				boolean even = true;
				for (double gap : gaps) {
					if (!(gap >= 0.65 * medianGap) || !(gap <= 1.45 * medianGap)) {
						even = false;
						break;
					}
				}
				if (!even) {
					continue;
				}
				// A reference confirms it when heights differ by at most a factor of 1.25, first
				// separators agree within 0.022 and right extents within 0.035, and at least four
				// separators match within 0.017.
				boolean confirmed = false;
				for (SampleSeries reference : (ArrayList<SampleSeries>)references) {
					double ratio = staff.scaleX / reference.scaleX;
					if (ratio >= 0.8 && ratio <= 1.25 && Math.abs(staff.values[0] - reference.values[0]) <= 0.022
						&& Math.abs(staff.offsetY - reference.offsetY) <= 0.035) {
						int shared = 0;
						for (double value : staff.values) {
							if (containsNear(reference.values, value, 0.017)) {
								shared++;
							}
						}
						if (shared >= 4) {
							confirmed = true;
							break;
						}
					}
				}
				if (!confirmed) {
					continue;
				}
				double[] positions = staff.values;
				// The right extent becomes a closing position when it lies more than 0.55 median
				// gaps past the last separator and that separator is not thick.
				if (staff.offsetY - staff.lastValue() > medianGap * 0.55) {
					boolean[] flags = staff.flags;
					if (!flags[flags.length - 1]) {
						positions = Arrays.copyOf(positions, positions.length + 1);
						positions[positions.length - 1] = staff.offsetY;
					}
				}
				ArrayList header = buildBoxes(positions, staff.start, staff.end, null);
				for (RectBounds box : (ArrayList<RectBounds>)header) {
					box.marked = true;
				}
				// Header boxes are inserted at the front and marked. Only the first accepted
				// candidate is used.
				boxes.addAll(0, header);
				return;
			}
		}
	}

	/**
	 * Scales by 10000, rounds with ScoreUtil.roundToLong and scales back, keeping four decimal
	 * places.
	 */
	public static double round4(double value) {
		return ScoreUtil.roundToLong(value * 10000.0) / 10000.0;
	}

	// 候補の区切り位置と比べて、行の区切りを追加・削除した位置の列を返す
	public static double[] refineSplits(double[] edges, SampleSeries staff, RectBounds box, BinaryBitmap bitmap) {
		double[] values = staff.values;
		double lastEdge = edges[edges.length - 1];
		// The candidate must have at least four separators and low fill ratios. Its first
		// separator must match the first edge within 0.012, and it must not reach past the last
		// edge by more than 0.012.
		if (values.length >= 4 && staff.fillA < 0.35 && staff.fillB <= 0.5 && Math.abs(values[0] - edges[0]) <= 0.012
			&& staff.lastValue() <= lastEdge + 0.012) {
			double topDiff = Math.abs(staff.first - box.top);
			double boxHeight = box.height;
			// Its top and bottom must each lie within 38% of the box height of the box's own top
			// and bottom.
			if (topDiff <= boxHeight * 0.38 && Math.abs(staff.last - (box.top + boxHeight)) <= box.height * 0.38) {
				double medianGap = medianOf(differences(values));
				int shared = 0;
				for (double value : values) {
					if (containsNear(edges, value, 0.009)) {
						shared++;
					}
				}
				// At least four separators must match edges within 0.009, or three when the last
				// separator matches the last edge. Otherwise the same edges array is returned, and
				// the caller's Arrays.equals sees no change.
				if (shared < (Math.abs(staff.lastValue() - lastEdge) <= 0.012 ? 3 : 4)) {
					return edges;
				}
				ArrayList result = new ArrayList();
				for (double edge : edges) {
					result.add(Double.valueOf(edge));
				}
				int height = bitmap.height;
				int W = bitmap.width;
				double heightD = height;
				// 候補にだけある区切りを、縦線の形を確かめて追加する
				for (int k = 1; k + 1 < values.length; k++) {
					// A separator missing from the edges is added only when it lies strictly
					// inside an edge interval and at least max(0.035, 0.32 median gaps) from both
					// ends of it.
					double x = values[k];
					if (containsNear(edges, x, 0.01)) {
						continue;
					}
					double before = 0.0;
					double after = 0.0;
					boolean enclosed = false;
					for (int m = 0; m + 1 < edges.length; m++) {
						if (edges[m] < x && x < edges[m + 1]) {
							before = edges[m];
							after = edges[m + 1];
							enclosed = true;
							break;
						}
					}
					if (!enclosed) {
						continue;
					}
					if (!(Math.min(x - before, after - x) >= Math.max(0.035, 0.32 * medianGap))) {
						continue;
					}
					Options column = analyzeColumn(bitmap, x, staff.first, staff.last);
					int center = (int)ScoreUtil.roundToLong(W * x);
					int rowStart = (int)ScoreUtil.roundToLong(staff.first * heightD);
					int rowEnd = (int)ScoreUtil.roundToLong(staff.last * heightD);
					boolean doubleLine = false;
					// The double-line test applies when the enclosing interval is at most 1.95
					// median gaps and the column is at least 88% dark. Columns 8–12 pixels on each
					// side may be at most one eighth dark.
					if (after - before <= 1.95 * medianGap && column.scale >= 0.88) {
						// 線の両脇 8〜12 画素が空いているか
						boolean sidesClear = true;
						for (int offset = -12; offset <= -8; offset++) {
							if (bitmap.countBlack(center + offset, rowStart, rowEnd) > (rowEnd - rowStart) / 8) {
								sidesClear = false;
								break;
							}
						}
						if (sidesClear) {
							for (int offset = 8; offset <= 12; offset++) {
								if (bitmap.countBlack(center + offset, rowStart, rowEnd) > (rowEnd - rowStart) / 8) {
									sidesClear = false;
									break;
								}
							}
						}
						if (sidesClear) {
							// 線上に等間隔の黒の区切りが並んでいるか
							int span = rowEnd - rowStart;
							// The ladder test looks at columns within ±2 of the line at gray
							// thresholds 90, 110 and 130. It counts where dark stretches begin,
							// and 6–16 starts with a median spacing of at least 3 pixels qualify.
							boolean ladder = false;
							if (span >= 20 && rowStart >= 0 && rowEnd <= height) {
								int[] thresholds = {90, 110, 130};
								search:
								for (int t = 0; t < 3; t++) {
									int threshold = thresholds[t];
									for (int col = Math.max(0, center - 2); col < Math.min(W, center + 3); col++) {
										ArrayList starts = new ArrayList();
										boolean inside = false;
										for (int r = 0; r < span; r++) {
											boolean dark = (bitmap.pixels[(rowStart + r) * W + col] & 0xff) < threshold;
											if (dark && !inside) {
												starts.add(Integer.valueOf(r));
											}
											inside = dark;
										}
										if (starts.size() >= 6 && starts.size() <= 16) {
											int count = starts.size() - 1;
											double[] spacing = new double[count];
											for (int s = 0; s < count; s++) {
												spacing[s] = ((Integer)starts.get(s + 1)).intValue() - ((Integer)starts.get(s)).intValue();
											}
											double medianSpacing = medianOf(spacing);
											// The first start must be in the top sixth and the
											// last in the bottom quarter. Every spacing must be
											// within max(1, 24%) of the median, so 10 starts every
											// 8 pixels fit, while one 14-pixel step fails.
											if (medianSpacing >= 3.0 && (((Integer)starts.get(0)).intValue() <= span / 6
												&& span - ((Integer)starts.get(starts.size() - 1)).intValue() <= span / 4)) {
												boolean regular = true;
												for (int s = 0; s < count; s++) {
													if (!(Math.abs(spacing[s] - medianSpacing) <= Math.max(1.0, medianSpacing * 0.24))) {
														regular = false;
														break;
													}
												}
												if (regular) {
													ladder = true;
													break search;
												}
											}
										}
									}
								}
							}
							if (ladder) {
								// 上方に横線があるか
								boolean bar = false;
								// A ladder also needs a horizontal bar above it: some row between
								// three spans and half a span above the line with at least 83 dark
								// pixels in the 90 columns around it.
								if (center >= 45) {
									int end = center + 45;
									if (end < W && span > 0 && rowStart >= span) {
										search:
										for (int row = Math.max(0, rowStart - span * 3); row < rowStart - span / 2; row++) {
											int dark = 0;
											for (int col = center - 45; col < end; col++) {
												if (bitmap.isBlack(col, row)) {
													dark++;
												}
											}
											if (dark >= 83) {
												bar = true;
												break search;
											}
										}
									}
								}
								doubleLine = bar;
							}
						}
					}
					boolean topBar = false;
					// The top-bar test applies to dark, light-band columns with two solid strokes.
					// It looks above the line for a row with at least 62 dark pixels in the 70
					// columns starting 8 to the right.
					if (column.scale >= 0.88 && column.locked && column.expanded) {
						int span = rowEnd - rowStart;
						if (center >= 22) {
							int end = center + 78;
							if (end < W && span > 0 && rowStart >= span + 2) {
								search:
								for (int row = Math.max(0, rowStart - span * 3); row < rowStart - span / 2; row++) {
									int inner = center + 8;
									int dark = 0;
									for (int col = inner; col < end; col++) {
										if (bitmap.isBlack(col, row)) {
											dark++;
										}
									}
									if (dark >= 62) {
										int leftDark = 0;
										for (int col = center - 22; col < center - 12; col++) {
											if (bitmap.isBlack(col, row)) {
												leftDark++;
											}
										}
										// That row must be nearly empty (at most 2 dark) from 22
										// to 13 columns left of the line. Some dark pixel within 8
										// columns of the line must head a column that is at least
										// 75% dark from that row down to the line's top.
										if (leftDark <= 2) {
											for (int col = center - 8; col <= inner; col++) {
												if (bitmap.isBlack(col, row) && bitmap.countBlack(col, row, rowStart) * 4 >= (rowStart - row) * 3) {
													topBar = true;
													break search;
												}
											}
										}
									}
								}
							}
						}
					}
					if (doubleLine || topBar) {
						result.add(Double.valueOf(x));
					}
				}
				// 行にだけある区切りのうち、文字の縦画とみられるものを取り除く
				if (shared >= 4 && edges.length >= 6 && staff.fillB <= 0.25) {
					// Removal of edges needs strong agreement: four shared separators, at least
					// six edges and fillB of 0.25 or less.
					for (int k = 1; k + 1 < edges.length; k++) {
						double x = edges[k];
						if (containsNear(values, x, 0.011)) {
							continue;
						}
						boolean enclosed = false;
						double before = 0.0;
						double after = 0.0;
						for (int m = 0; m + 1 < values.length; m++) {
							before = values[m];
							if (before < x) {
								after = values[m + 1];
								if (x < after) {
									enclosed = true;
									break;
								}
							}
						}
						if (!enclosed) {
							before = 0.0;
							after = 0.0;
						}
						// An edge missing from the separators is a removal candidate when its
						// separator interval is at most 1.85 median gaps, or when it lies within
						// 0.73 median gaps of one end.
						if (enclosed && (after - before <= 1.85 * medianGap || Math.min(x - before, after - x) <= 0.73 * medianGap)) {
							double boxTop = box.top;
							Options column = analyzeColumn(bitmap, x, boxTop, box.height + boxTop);
							int inside = 0;
							for (int m = 1; m + 1 < edges.length; m++) {
								double edge = edges[m];
								if (before + 0.011 < edge && edge < after - 0.011) {
									inside++;
								}
							}
							double leftGap = x - before;
							double rightGap;
							// offset holds when the edge sits 0.55–0.7 median gaps from the left
							// separator and 1.2–1.55 from the right one. That lets a locked column
							// still be removed.
							boolean offset = leftGap >= 0.55 * medianGap && leftGap <= 0.7 * medianGap && (rightGap = after - x) >= 1.2 * medianGap
								&& rightGap <= 1.55 * medianGap;
							// The edge must be the only one inside its separator interval and its
							// column under 74% dark. It must also not pass the dash test and
							// either be not locked or be offset.
							if (inside == 1 && column.scale < 0.74 && !column.visible && (!column.locked || offset)) {
								double top = box.top;
								double bottom = box.height + top;
								int center = (int)ScoreUtil.roundToLong(W * x);
								int rowStart = (int)ScoreUtil.roundToLong(top * heightD);
								int rowEnd = (int)ScoreUtil.roundToLong(bottom * heightD);
								int span = rowEnd - rowStart;
								boolean stroke = false;
								if (center >= 4) {
									int right = center + 4;
									if (right < W && rowStart >= 0 && rowEnd <= height && span >= 16) {
										// The stroke test counts rows in the middle five sevenths
										// of the box where a 9-column window around the edge holds
										// at least 6 dark pixels. For a span of 70, at least
										// max(5, 11) = 11 such rows are needed.
										int margin = span / 7;
										int rows = 0;
										for (int row = rowStart + margin; row < rowEnd - margin; row++) {
											int dark = 0;
											for (int col = center - 4; col <= right; col++) {
												if (bitmap.isBlack(col, row)) {
													dark++;
												}
											}
											if (dark >= 6) {
												rows++;
											}
										}
										stroke = rows >= Math.max(5, span / 6);
									}
								}
								if (stroke) {
									// The edge is kept when another position lies within 0.013 of
									// it, such as a separator just added, so a nearby replacement
									// is not lost.
									boolean nearOther = false;
									for (Object value : result) {
										double position = (Double)value;
										if (position != x && Math.abs(position - x) <= 0.013) {
											nearOther = true;
											break;
										}
									}
									if (!nearOther) {
										for (int m = result.size() - 1; m >= 0; m--) {
											if (((Double)result.get(m)).doubleValue() == x) {
												result.remove(m);
											}
										}
									}
								}
							}
						}
					}
				}
				int size = result.size();
				double[] refined = new double[size];
				for (int k = 0; k < size; k++) {
					refined[k] = (Double)result.get(k);
				}
				// Added positions were appended at the end, so the result is sorted before it is
				// returned.
				Arrays.sort(refined);
				return refined;
			}
		}
		return edges;
	}
}
