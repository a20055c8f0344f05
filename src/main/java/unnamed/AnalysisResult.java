package unnamed;

/**
 * LayoutAnalyzer's scores for one page: the bar-line crop pairs and, per model, one output per
 * crop. A model that was not loaded or gave a null output leaves an empty array.
 */
public final class AnalysisResult {
    public int[][] pairs;
    public float[][] xScores, yScores, sizeScores, joinScores, offsetsX, offsetsY, counts;
}
