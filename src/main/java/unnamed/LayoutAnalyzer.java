/*
 * Runs up to seven image models over crops cut around each layout rectangle and turns their scores
 * into flags on the rectangles. loadModels fills the shared static model fields once.
 * analyzeLayout builds edge, corner and whole-item crops from fractional coordinates and submits
 * every crop to one shared fixed thread pool. It then averages paired model outputs and applies
 * thresholds to set selection, colour, style flags and samples, and can mark whole items as
 * flipped with every flag cleared. findBestScoreIndex reads the five samples stored there, and
 * nearestKeptIndex maps an index onto a nearby hypothetical or kept index.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class LayoutAnalyzer {

    /**
     * analyzeLayout does nothing unless rectModel1, vertModel1 and refineModel are all non-null;
     * the other four are optional, and a null one simply yields an empty score array.
     */
    public static volatile ModelLoader rectModel1;
    public static volatile ModelLoader vertModel1;
    public static volatile ModelLoader refineModel;
    public static volatile ModelLoader joinModel1;
    public static volatile ModelLoader rectModel2;
    public static volatile ModelLoader vertModel2;
    public static volatile ModelLoader joinModel2;
    public static ExecutorService executor;
    /**
     * Clamped to 1..6, so 8 cores give 6 threads and 1 core gives 1.
     */
    public static final int threadCount = Math.max(1, Math.min(6, Runtime.getRuntime().availableProcessors()));

    /**
     * Scans [start, end) clamped to the array, looks only at items with exactly five samples, and
     * returns the index whose score in the given dimension is highest and at least 0.25, or -1 if
     * none qualifies; because of >= a tie goes to the later index, so scores 0.3, 0.2, 0.3 give
     * index 2.
     */
    public static int findBestScoreIndex(RectBounds[] items, int dimension, int start, int end) {
        int bestIndex = -1;
        float bestScore = 0.0f;
        for (int i = Math.max(0, start); i < Math.min(items.length, end); i++) {
            float[] s = items[i].samples;
            if (s == null || s.length != 5) continue;
            float score = s[dimension];
            if (score >= 0.25f && (bestIndex < 0 || score >= bestScore)) {
                bestScore = score;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    /**
     * Synchronized so concurrent callers load only once, and it returns early once the three
     * required models exist; failures on those three propagate, while each optional model is left
     * null when its load fails.
     */
    public static synchronized void loadModels(ScoreMenuHandler ui) throws IOException {
        if (rectModel1 != null && vertModel1 != null && refineModel != null) return;

        ModelLoader rm1 = LayoutAnalyzer.loadModel(ui, "m_r1");
        ModelLoader vm1 = LayoutAnalyzer.loadModel(ui, "m_v1");
        ModelLoader rfm = LayoutAnalyzer.loadModel(ui, "m_n1");
        ModelLoader jm1 = null;
        ModelLoader rm2 = null;
        ModelLoader vm2 = null;
        ModelLoader jm2 = null;
        try { jm1 = LayoutAnalyzer.loadModel(ui, "m_j1"); } catch (IOException ignored) {}
        joinModel1 = jm1;
        try { rm2 = LayoutAnalyzer.loadModel(ui, "m_r2"); } catch (IOException ignored) {}
        rectModel2 = rm2;
        try { vm2 = LayoutAnalyzer.loadModel(ui, "m_v2"); } catch (IOException ignored) {}
        vertModel2 = vm2;
        try { jm2 = LayoutAnalyzer.loadModel(ui, "m_j2"); } catch (IOException ignored) {}
        joinModel2 = jm2;

        // The required fields are written last, rectModel1 last of all, so a thread that sees them
        // non-null through these volatile reads also sees the optional fields already set.
        refineModel = rfm;
        vertModel1 = vm1;
        rectModel1 = rm1;
    }

    /**
     * Reads the asset named name plus ".bin"; try-with-resources closes the stream even when
     * ModelLoader.load throws.
     */
    public static ModelLoader loadModel(ScoreMenuHandler ui, String name) throws IOException {
        try (InputStream is = ui.activity.getAssets().open(name.concat(".bin"))) {
            return ModelLoader.load(is);
        }
    }

    /**
     * Returns {x, y, width, height} in pixels, clamping the origin to 0 and the far edge to the
     * image size, with width and height at least 1; for a 100-pixel-wide image, xMin -3.2 and xMax
     * 5.9 give x 0 and width 5.
     */
    public static int[] computeCropBounds(ScaledImage scaledImage, double xMin, double yMin, double xMax, double yMax) {
        int x1 = Math.max(0, (int) xMin);
        int y1 = Math.max(0, (int) yMin);
        int x2 = Math.min(scaledImage.width, (int) xMax);
        int y2 = Math.min(scaledImage.height, (int) yMax);
        return new int[]{x1, y1, Math.max(1, x2 - x1), Math.max(1, y2 - y1)};
    }

    /**
     * Item positions are fractions of the image size, scaled by imgW and imgH here; items are
     * changed in place.
     */
    public static void analyzeLayout(ArrayList<RectBounds> items, ScaledImage scaledImage) {
        AnalysisResult result = null;
        if (rectModel1 != null && vertModel1 != null && refineModel != null && !items.isEmpty()) {
            result = new AnalysisResult();
            ArrayList<int[]> pairsList = new ArrayList<>();
            double imgW = scaledImage.width, imgH = scaledImage.height;
            // Half-width of each edge crop, as a fraction of image width.
            double cropWidth = 0.03;
            ArrayList<int[]> crops_r = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                RectBounds item = items.get(i);
                // The previous item's right edge lies within 0.01 of this left edge and their tops
                // within 0.03, so that shared edge already has a crop from the previous item and
                // no left-edge crop is added.
                boolean startsWithVertical = i > 0
                        && Math.abs(items.get(i - 1).left + items.get(i - 1).width - item.left) <= 0.01
                        && Math.abs(items.get(i - 1).top - item.top) <= 0.03;
                double top = item.top, bottom = top + item.height, height = bottom - top;
                if (!startsWithVertical) {
                    double left = item.left,
                        marginY = height * 0.15;
                    crops_r.add(
                            computeCropBounds(
                                    scaledImage,
                                    (left - cropWidth) * imgW,
                                    (top - marginY) * imgH,
                                    (left + cropWidth) * imgW,
                                    (bottom + marginY) * imgH
                            )
                    );
                    // crops_r and pairsList grow in step, so xScores[k] and offsetsX[k] belong to
                    // pairs[k], which holds {left item, right item} with -1 for no item on that
                    // side.
                    pairsList.add(new int[]{-1, i});
                }
                // An item at left 0.2 with width 0.3, followed by one at left 0.505 whose top
                // differs by 0.01, gives the pair {i, i + 1}.
                boolean endsWithVertical = i + 1 < items.size()
                        && Math.abs(items.get(i + 1).left - (item.left + item.width)) <= 0.01
                        && Math.abs(items.get(i + 1).top - item.top) <= 0.03;
                double right = item.left + item.width,
                    marginY = height * 0.15;
                crops_r.add(
                        computeCropBounds(
                                scaledImage,
                                (right - cropWidth) * imgW,
                                (top - marginY) * imgH,
                                (right + cropWidth) * imgW,
                                (bottom + marginY) * imgH
                        )
                );
                pairsList.add(new int[]{i, endsWithVertical ? i + 1 : -1});
            }
            result.pairs = pairsList.toArray(new int[0][]);
            ArrayList<int[]> crops_v = new ArrayList<>(),
                    crops_f2 = new ArrayList<>(),
                    crops_f1 = new ArrayList<>();
            // Three crops per item, indexed like items: crops_v around the top-left corner,
            // crops_f2 the same but wider, crops_f1 the whole item with margins; the vertical
            // margins here are multiples of image width.
            for (RectBounds item : items) {
                double left = item.left, topY = item.top * imgH;
                crops_v.add(computeCropBounds(scaledImage, (left - 0.015) * imgW, topY - imgW * 0.07, (left + 0.13) * imgW, topY + imgW * 0.025));
                crops_f2.add(computeCropBounds(scaledImage, (left - 0.015) * imgW, topY - 0.07 * imgW, (left + 0.22) * imgW, topY + imgW * 0.025));
                crops_f1.add(computeCropBounds(scaledImage, (left - 0.02) * imgW, item.top * imgH - 0.06 * imgW, (left + item.width + 0.02) * imgW, imgW * 0.04 + (item.top + item.height) * imgH));
            }
            // Row order fixes which results slot feeds which AnalysisResult field below; the
            // second-round models go to offsetsX, offsetsY and counts, which are averaged with the
            // first-round scores.
            Object[][] tasks = {
                {rectModel1, crops_r}, {vertModel1, crops_v}, {refineModel, crops_f1}, {joinModel1, crops_f1},
                {rectModel2, crops_r}, {vertModel2, crops_f2}, {joinModel2, crops_f1},
            };
            ArrayList<List<Future<float[]>>> futures = new ArrayList<>();
            ExecutorService executor;
            // The pool is created lazily once under the class lock and reused by later calls.
            synchronized (LayoutAnalyzer.class) {
                if (LayoutAnalyzer.executor == null) {
                    LayoutAnalyzer.executor = Executors.newFixedThreadPool(threadCount, new MarksThreadFactory());
                }
                executor = LayoutAnalyzer.executor;
            }
            for (Object[] task : tasks) {
                ArrayList<Future<float[]>> futureList = new ArrayList<>();
                ModelLoader model = (ModelLoader)task[0];
                if (model != null) {
                    for (int[] crop : (List<int[]>)task[1]) {
                        // Every crop is submitted before any result is awaited, so up to
                        // threadCount crops run at once.
                        futureList.add(executor.submit(new ImageInferenceTask(model, scaledImage, crop)));
                    }
                }
                futures.add(futureList);
            }
            float[][][] results = new float[tasks.length][][];
            for (int i = 0; i < tasks.length; i++) {
                List<Future<float[]>> futureList = futures.get(i);
                float[][] scoreArray = new float[futureList.size()][];
                boolean hasNull = false;
                for (int j = 0; j < scoreArray.length; j++) {
                    try {
                        // Results are awaited in submission order; any task failure or
                        // interruption aborts the whole analysis before any item is changed.
                        scoreArray[j] = futureList.get(j).get();
                    } catch (Exception thrown) {
                        throw new RuntimeException(thrown);
                    }
                    if (scoreArray[j] == null) hasNull = true;
                }
                // One null output discards that model's results entirely; a missing model has no
                // futures and likewise yields an empty array, so the loops below skip it.
                results[i] = hasNull ? new float[0][] : scoreArray;
            }
            result.xScores = results[0];
            result.yScores = results[1];
            result.sizeScores = results[2];
            result.joinScores = results[3];
            result.offsetsX = results[4];
            result.offsetsY = results[5];
            result.counts = results[6];
        }
        if (result != null) {
            int count = items.size();
            // Only these three flags are reset; the style flags and samples keep their old values
            // unless set again below.
            for (RectBounds item : items) {
                item.selected = false;
                item.hidden = false;
                item.colorIndex = 0;
            }
            // Each boundary needs three scores; entries 1 and 2 are averaged with the two offsets
            // when present, so 0.8 with 0.5 gives 0.65, which passes the 0.6 threshold.
            for (int i = 0; i < Math.min(result.pairs.length, result.xScores.length); i++) {
                float[] scores = result.xScores[i];
                if (scores.length != 3) continue;
                double score1 = scores[1], score2 = scores[2];
                if (i < result.offsetsX.length && result.offsetsX[i].length == 2) {
                    float[] offsets = result.offsetsX[i];
                    score1 = (score1 + offsets[0]) / 2.0;
                    score2 = (score2 + offsets[1]) / 2.0;
                }
                int[] rectIndices = result.pairs[i];
                int left = rectIndices[0], right = rectIndices[1];
                if (score1 >= 0.6 && right >= 0) {
                    items.get(right).selected = true;
                }
                if (score2 >= 0.6 && left >= 0) {
                    items.get(left).hidden = true;
                }
            }
            for (int i = 0; i < result.yScores.length && i < count; i++) {
                float[] scores = result.yScores[i];
                if (scores.length != 3) continue;
                double[] averaged = {scores[0], scores[1], scores[2]};
                if (i < result.offsetsY.length && result.offsetsY[i].length == 3) {
                    for (int j = 0; j < 3; j++) {
                        averaged[j] = ((double) scores[j] + result.offsetsY[i][j]) / 2.0;
                    }
                }
                // averaged[0] at most 0.4 gives 1 when averaged[1] >= averaged[2], else 2;
                // otherwise 0, so 0.3, 0.5, 0.2 gives 1.
                items.get(i).colorIndex = (1.0 - averaged[0] >= 0.6 ? (averaged[1] >= averaged[2] ? 1 : 2) : 0);
            }
            for (int i = 0; i < result.sizeScores.length && i < count; i++) {
                float[] scores = result.sizeScores[i];
                if (scores.length != 5) continue;
                RectBounds item = items.get(i);
                // Each style flag needs a score above 0.7, and samples keeps a copy for
                // findBestScoreIndex.
                item.muted = scores[0] > 0.7;
                item.locked = scores[1] > 0.7;
                item.bold = scores[2] > 0.7;
                item.italic = scores[3] > 0.7;
                item.underlined = scores[4] > 0.7;
                item.samples = scores.clone();
            }
            for (int i = 0; i < result.joinScores.length && i < count; i++) {
                float[] scores = result.joinScores[i];
                // A join score of 0.97 or more clears everything set above for that item; the
                // negated test also skips NaN.
                if (scores.length != 2 || !(scores[1] >= 0.97)) continue;
                RectBounds item = items.get(i);
                item.selected = false;
                item.hidden = false;
                item.colorIndex = 0;
                item.muted = false;
                item.locked = false;
                item.bold = false;
                item.italic = false;
                item.underlined = false;
                item.samples = null;
            }
            // Combines the second join score of both join models: their mean when both exist, the
            // one present otherwise, and -1 when neither, so 0.6 and 0.8 give 0.7.
            double[] score_f = new double[count];
            for (int i = 0; i < count; i++) {
                score_f[i] = -1.0;
                if (i < result.joinScores.length && result.joinScores[i].length == 2) {
                    score_f[i] = result.joinScores[i][1];
                }
                if (i < result.counts.length && result.counts[i].length == 2) {
                    score_f[i] = score_f[i] < 0.0 ? result.counts[i][1] : (score_f[i] + result.counts[i][1]) / 2.0;
                }
            }
            ArrayList<ArrayList<Integer>> rows = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                // An item joins the current row when its top is within 0.03 of the row's last item
                // and its left is not smaller; otherwise it starts a new row, so rows follow list
                // order.
                boolean appendToRow = !rows.isEmpty()
                        && Math.abs(items.get(rows.get(rows.size() - 1).get(rows.get(rows.size() - 1).size() - 1)).top - items.get(i).top) < 0.03
                        && items.get(i).left >= items.get(rows.get(rows.size() - 1).get(rows.get(rows.size() - 1).size() - 1)).left;
                if (appendToRow) {
                    rows.get(rows.size() - 1).add(i);
                } else {
                    ArrayList<Integer> newRow = new ArrayList<>();
                    newRow.add(i);
                    rows.add(newRow);
                }
            }
            HashSet<Integer> hide = new HashSet<>();
            for (ArrayList<Integer> row : rows) {
                boolean allHigh = true;
                for (int i : row) {
                    // A -1 or NaN score fails this test, so a row is flipped whole only if every
                    // item has a combined score of at least 0.5.
                    if (!(score_f[i] >= 0.5)) {
                        allHigh = false;
                        break;
                    }
                }
                if (allHigh) {
                    hide.addAll(row);
                } else {
                    // 分数 >= 0.9 的元素隐藏；行首元素分数 >= 0.5 且宽度小于
                    // 行内其余元素宽度中位数的 60% 时也隐藏。
                    for (int i = 0; i < row.size(); i++) {
                        int ri = row.get(i);
                        if (score_f[ri] >= 0.9) {
                            hide.add(ri);
                        } else if (i == 0 && row.size() >= 3 && score_f[ri] >= 0.5) {
                            // widths of the remaining items of the row
                            double[] ratios = new double[row.size() - 1];
                            for (int k = 1; k < row.size(); k++) {
                                ratios[k - 1] = items.get(row.get(k)).width;
                            }
                            // median
                            java.util.Arrays.sort(ratios);
                            double median;
                            int m = ratios.length;
                            if (m % 2 == 1) {
                                median = ratios[m / 2];
                            } else {
                                median = (ratios[m / 2 - 1] + ratios[m / 2]) / 2.0;
                            }
                            double curr = items.get(ri).width;
                            // With remaining widths 0.2, 0.3 and 0.1 the sorted median is 0.2, so
                            // the first item is flipped when its width is below 0.12.
                            if (curr < median * 0.6) {
                                hide.add(ri);
                            }
                        }
                    }
                }
            }
            // Flipped items stay in the list with index -1 and all flags cleared; the set holds
            // each index once even when several rules hit it.
            for (Integer i : hide) {
                RectBounds item = items.get(i);
                item.flipped = true;
                item.index = -1;
                item.selected = false;
                item.hidden = false;
                item.colorIndex = 0;
                item.muted = false;
                item.locked = false;
                item.bold = false;
                item.italic = false;
                item.underlined = false;
                item.samples = null;
            }
            // Every item is marked dirty after an analysis that ran, changed or not.
            for (RectBounds item : items) {
                item.dirty = true;
            }
        }
    }

    /**
     * Takes the first hypothetical value in list order greater than original, minus one, and the
     * smallest kept value at least original, and returns the smaller; for original 4, hypothetical
     * [2, 7, 9] and kept {5, 10} that is min(6, 5) = 5, and original comes back when neither
     * exists.
     */
    public static int nearestKeptIndex(int original, ArrayList<Integer> hypothetical, HashSet<Integer> kept) {
        int nearestLeftHypo = Integer.MAX_VALUE;
        for (int hypothetical_i : hypothetical) {
            if (hypothetical_i > original) {
                nearestLeftHypo = Math.min(Integer.MAX_VALUE, hypothetical_i - 1);
                break;
            }
        }
        int nearestRightKept = Integer.MAX_VALUE;
        for (int kept_i : kept) {
            if (kept_i >= original) {
                nearestRightKept = Math.min(nearestRightKept, kept_i);
            }
        }
        int shifted = Math.min(nearestLeftHypo, nearestRightKept);
        return shifted == Integer.MAX_VALUE ? original : shifted;
    }
}
