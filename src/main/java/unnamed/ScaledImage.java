/*
 * Converts ARGB pixels to 8-bit grayscale images and resizes grayscale buffers. fromArgb flattens
 * each pixel onto white through lookup tables and, when the bottom rows hold any colour, keeps
 * their RGB. resampleBytes crops a region, shrinks it with separable Lanczos-2 passes whose
 * fixed-point taps come from computeWeights, then reaches the exact target size with two-tap shift
 * blends from computeMapping. Only shrinks of more than 0.5% on an axis take the Lanczos path;
 * smaller changes and enlargements use the shift blends alone.
 */
package unnamed;

import java.util.Arrays;

/** Immutable 8-bit luminance image plus optional RGB of its bottom region. */
public final class ScaledImage {

    public final int width;

    public final int height;

    /** 8-bit luminance, {@code height x width}. */
    public final byte[] pixels;

    /** 0xRRGGBB RGB for the bottom region, or null if that region is achromatic. */
    public final int[] referenceRgb;

    /**
     * First row of the reference region; fromArgb sets it to floor(height × 0.86) − 2, not below
     * 0, and referenceRgb begins at that row.
     */
    public final int refFromRow;

    public ScaledImage(int width, int height, byte[] pixels, int[] referenceRgb, int refFromRow) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        this.referenceRgb = referenceRgb;
        this.refFromRow = refFromRow;
    }
    /**
     * Returns, for each destination index, an array whose slot 0 is the first source index and
     * whose other slots are 14-bit fixed-point taps summing to exactly 16384; indices may fall
     * outside 0..srcSize−1, and callers clamp them. For srcSize 5 and dstSize 3 the step is 2, the
     * centres are 0, 2 and 4, and the first window runs from −5 to 5 (11 taps).
     */
    public static int[][] computeWeights(int srcSize, int dstSize) {
        final int PRECISION = 1 << 14;

        final int[][] weights = new int[dstSize][];

        double invScale;
        double offset;

        // With more than one output, the first and last outputs land exactly on the first and last
        // source samples, so the step is (srcSize−1)/(dstSize−1); a single output sits at the
        // source centre with a step of srcSize.
        if (dstSize > 1) {
            double ratio = (dstSize - 1) / (double) (srcSize - 1);
            invScale = 1.0 / ratio;
        } else {
            invScale = srcSize;
        }

        if (dstSize > 1) {
            offset = 0;
        } else {
            offset = (srcSize - 1) / 2.0;
        }

        for (int dstIndex = 0; dstIndex < dstSize; dstIndex++) {
            if (dstIndex > 0) {
                offset = offset + invScale;
            }

            // The kernel is stretched by the step, so when shrinking, each output draws on a span
            // of about 4 × step source samples.
            double kernelRadius = invScale * 2.0;

            // One extra sample on each side of the rounded span keeps the nearest sample, which is
            // forced below, inside the window.
            int roundedOffset = (int) Math.floor(offset - kernelRadius) - 1;

            int start = roundedOffset;

            int roundedEnd = (int) Math.ceil(offset + kernelRadius) + 1;

            int length = roundedEnd - start + 1;

            double[] realWeights = new double[length];

            for (int i = 0; i < length; i++) {
                double sourcePosition = start + i;
                double d = (sourcePosition - offset) / invScale;
                double x = d < 0 ? -d : d;

                // Lanczos-2 kernel
                double weight;
                if (x >= 2.0) {
                    weight = 0;
                } else if (x < 1.0E-12) {
                    weight = 1;
                } else {
                    double pix = Math.PI * x;
                    weight = Math.sin(pix) / pix;
                    double piHalf = pix / 2;
                    weight = Math.sin(piHalf) / piHalf * weight;
                }

                realWeights[i] = weight;
            }

            // The sample nearest the centre gets weight 1 before normalising, whatever the kernel
            // gave it; exact halves round down, so offset 2.5 picks sample 2.
            int nearestIndex = (int) Math.ceil(offset - 0.5) - start;
            realWeights[nearestIndex] = 1;

            double sum = 0;
            for (int i = 0; i < length; i++) {
                sum = sum + realWeights[i];
            }

            int[] fixedWeights = new int[length + 1];
            fixedWeights[0] = start;

            int fixedSum = 0;

            int maxPosition = 0;
            for (int i = 0; i < length; i++) {
                double normalized = realWeights[i] / sum;
                realWeights[i] = normalized;
                if (normalized > realWeights[maxPosition]) {
                    maxPosition = i;
                }

                int fixed = (int) Math.rint(normalized * PRECISION);
                fixedWeights[i + 1] = fixed;
                fixedSum = fixedSum + fixed;
            }

            // Rounding each tap can leave the total a few units off 16384; adding the difference
            // to the largest tap (the first one on ties) makes every row sum exact, so a flat
            // input stays flat after the +8192, >>14 step.
            int remainder = PRECISION - fixedSum;

            fixedWeights[maxPosition + 1] += remainder;

            weights[dstIndex] = fixedWeights;
        }
        return weights;
    }

    /**
     * Reads width × height entries of argb and writes blended RGB back into it for translucent
     * pixels in the reference rows. Gray is three per-channel table lookups summed with a rounding
     * half, shifted down 16 bits, clamped, then mapped through byteTable.
     */
    public static ScaledImage fromArgb(int[] argb, int width, int height) {
        byte[] pixels = new byte[width * height];
        // Example: height 10 gives floor(8.6) = 8, minus 2, so rows 6 to 9 form the reference
        // region and refStart = 6 × width.
        int refFrom = (int) Math.floor(height * 0.86);
        refFrom = Math.max(0, refFrom - 2);
        int refStart = refFrom * width;
        boolean chroma = false;
        for (int i = 0; i < pixels.length; i++) {
            int color = argb[i];
            int a = color >>> 24;
            int r = (color >> 16) & 0xFF;
            int g = (color >> 8) & 0xFF;
            int b = color & 0xFF;

            int y =
                    (LookupTables.wordTable[r]
                                    + LookupTables.wordTable[256 + g]
                                    + LookupTables.wordTable[512 + b]
                                    + (1 << 15))
                            >> 16;
            int gray = LookupTables.byteTable[y < 0 ? 0 : (y > 4096 ? 4096 : y)] & 0xFF;

            // Translucent pixels are blended over white with rounding: alpha 0 gives 65152 / 255 =
            // 255, and gray 0 at alpha 128 gives 32512 / 255 = 127.
            if (a != 255) {

                int bg = 255 * (255 - a) + 127;
                gray = (gray * a + bg) / 255;

                // Storing the blended colour back means the copy below reads the same values the
                // colour test checks.
                if (i >= refStart) {
                    r = (r * a + bg) / 255;
                    g = (g * a + bg) / 255;
                    b = (b * a + bg) / 255;
                    argb[i] = 0xFF << 24 | r << 16 | g << 8 | b;
                }
            }

            // One reference pixel whose three channels differ is enough to keep the region's RGB;
            // otherwise referenceRgb stays null.
            if (i >= refStart && !chroma && !(r == g && g == b)) chroma = true;
            pixels[i] = (byte) gray;
        }

        int[] referenceRgb = null;
        if (chroma) {
            referenceRgb = new int[pixels.length - refStart];
            for (int i = refStart; i < pixels.length; i++) {
                referenceRgb[i - refStart] = argb[i] & 0xFFFFFF;
            }
        }
        return new ScaledImage(width, height, pixels, referenceRgb, refFrom);
    }

    /**
     * Crops srcWidth × srcHeight at (srcX, srcY) from a buffer with row stride srcStride and
     * returns a new dstWidth × dstHeight buffer; width is filtered first, so the vertical pass
     * runs over rows already at the new width.
     */
    public static byte[] resampleBytes(
            byte[] src,
            int srcStride,
            int srcX,
            int srcY,
            int srcWidth,
            int srcHeight,
            int dstWidth,
            int dstHeight) {
        // An axis takes the Lanczos path only when its float ratio is below 0.995: 1000 to 990
        // does, while 1000 to 996 does not and is left to the blend steps at the end.
        boolean resampleVertically =
                dstHeight != srcHeight
                        && (float) ((double) dstHeight / srcHeight) < 0.995f;
        boolean resampleHorizontally =
                dstWidth != srcWidth
                        && (float) ((double) dstWidth / srcWidth) < 0.995f;

        int currentWidth = srcWidth;
        int currentHeight = srcHeight;
        byte[] pixels;

        if (resampleHorizontally) {
            int windowSize = dstWidth;
            int inputSize = srcWidth;
            int[][] weights = computeWeights(inputSize, windowSize);

            int[][] startIndices = new int[windowSize][];
            for (int i = 0; i < windowSize; i++) {
                int[] currentWeights = weights[i];
                int offset = currentWeights[0];
                int count = currentWeights.length - 1;

                int[] indices = new int[count];
                for (int j = 0; j < count; j++) {
                    int index = offset + j;
                    // Clamping repeats the edge pixel for taps that fall outside the crop.
                    if (index < 0) index = 0;
                    else if (index >= inputSize) index = inputSize - 1;
                    indices[j] = index;
                }
                startIndices[i] = indices;
            }

            int outputRowSize = windowSize;
            pixels = new byte[outputRowSize * currentHeight];

            for (int row = 0; row < currentHeight; row++) {
                int sourceRowOffset = (srcY + row) * srcStride + srcX;
                int destRowOffset = row * outputRowSize;

                for (int i = 0; i < windowSize; i++) {
                    int[] currentWeights = weights[i];
                    int[] currentIndices = startIndices[i];

                    // Starting at 8192, half of 16384, turns the final shift by 14 into rounding
                    // to nearest.
                    int sum = 1 << 13;
                    for (int j = 0; j < currentIndices.length; j++) {
                        int srcPos = sourceRowOffset + currentIndices[j];
                        int srcPixel = src[srcPos] & 0xFF;
                        sum += (srcPixel * currentWeights[j + 1]);
                    }
                    sum = sum >> 14;

                    int destIndex = destRowOffset + i;
                    // Negative Lanczos lobes can push a sum outside 0..255, so it is clamped
                    // before narrowing to a byte.
                    if (sum < 0) sum = 0;
                    else if (sum > 255) sum = 255;
                    pixels[destIndex] = (byte) sum;
                }
            }

            currentWidth = dstWidth;
        } else {

            // Without a horizontal shrink the crop is still copied row by row into a tight buffer
            // of stride srcWidth, which every later step assumes.
            pixels = new byte[srcWidth * srcHeight];
            for (int row = 0; row < srcHeight; row++) {
                int sourceOffset = srcX + (srcY + row) * srcStride;
                int destOffset = row * srcWidth;
                System.arraycopy(src, sourceOffset, pixels, destOffset, srcWidth);
            }
        }
        // At an unchanged size the tight copy is the result, and the end-row fix-up below is
        // skipped.
        if (dstWidth == srcWidth && dstHeight == srcHeight) {
            return pixels;
        }

        if (resampleVertically) {
            int inputSize = srcHeight;
            int windowSize = dstHeight;
            int[][] weights = computeWeights(inputSize, windowSize);

            byte[] output = new byte[windowSize * currentWidth];
            int[] rowAccumulator = new int[currentWidth];
            for (int row = 0; row < windowSize; row++) {
                int[] currentWeights = weights[row];
                int startIndex = currentWeights[0];
                int weightCount = currentWeights.length - 1;

                Arrays.fill(rowAccumulator, 1 << 13);

                for (int i = 0; i < weightCount; i++) {
                    int weight = currentWeights[i + 1];
                    if (weight == 0) {
                        continue;
                    }

                    int srcRowIndex = startIndex + i;
                    if (srcRowIndex < 0) srcRowIndex = 0;
                    else if (srcRowIndex >= inputSize) srcRowIndex = inputSize - 1;

                    int srcRowOffset = srcRowIndex * currentWidth;

                    for (int x = 0; x < currentWidth; x++) {
                        int srcPixel = pixels[srcRowOffset + x] & 0xFF;
                        int current = rowAccumulator[x];
                        rowAccumulator[x] = (srcPixel * weight) + current;
                    }
                }

                int destRowOffset = row * currentWidth;
                for (int x = 0; x < currentWidth; x++) {
                    int destIndex = destRowOffset + x;
                    int sum = rowAccumulator[x] >> 14;
                    if (sum < 0) sum = 0;
                    else if (sum > 255) sum = 255;
                    output[destIndex] = (byte) sum;
                }
            }

            currentHeight = windowSize;
            pixels = output;
        }

        // Overwrites the last three bytes of the buffer, at the end of the bottom row, with the
        // byte just before them.
        if (currentWidth >= 4) {
            int pixelIndex = (currentHeight - 1) * currentWidth + currentWidth;
            int preceding = pixels[pixelIndex - 4];
            pixels[pixelIndex - 3] = (byte) preceding;
            pixels[pixelIndex - 2] = (byte) preceding;
            pixels[pixelIndex - 1] = (byte) preceding;
        }

        // If the height is still off target (an enlargement or a shrink under 0.5%), each output
        // row is a copy of one row or a two-row shift blend from computeMapping; columns get the
        // same treatment next, over dstHeight rows.
        if (dstHeight != currentHeight) {
            int[] mapping = computeMapping(currentHeight, dstHeight);

            byte[] output = new byte[currentWidth * dstHeight];
            for (int y = 0; y < dstHeight; y++) {
                int mappingOffset = y * 3;
                int firstRow = mapping[mappingOffset];
                int secondRow = mapping[mappingOffset + 1];
                int shift = mapping[mappingOffset + 2];

                int firstRowOffset = firstRow * currentWidth;
                int secondRowOffset = secondRow * currentWidth;
                int outRowOffset = y * currentWidth;

                if (shift == 0) {
                    System.arraycopy(pixels, firstRowOffset, output, outRowOffset, currentWidth);
                } else {
                    for (int x = 0; x < currentWidth; x++) {
                        int low = pixels[firstRowOffset + x] & 0xFF;
                        int high = pixels[secondRowOffset + x] & 0xFF;
                        output[outRowOffset + x] = (byte) (low - (low >> shift) + (high >> shift));
                    }
                }
            }

            currentHeight = dstHeight;
            pixels = output;
        }

        if (currentWidth != dstWidth) {
            int[] mapping = computeMapping(currentWidth, dstWidth);

            byte[] output = new byte[dstWidth * currentHeight];
            for (int row = 0; row < currentHeight; row++) {
                int rowOffset = row * currentWidth;
                int outRowOffset = row * dstWidth;
                for (int col = 0; col < dstWidth; col++) {
                    int mappingOffset = col * 3;
                    int mapLeft = mapping[mappingOffset];
                    int mapRight = mapping[mappingOffset + 1];
                    int mapShift = mapping[mappingOffset + 2];

                    int left = pixels[rowOffset + mapLeft] & 0xFF;
                    int t;
                    if (mapShift != 0) {
                        int right = pixels[rowOffset + mapRight] & 0xFF;
                        t = (left - (left >> mapShift) + (right >> mapShift));
                    } else {
                        t = left;
                    }
                    output[outRowOffset + col] = (byte) t;
                }
            }

            pixels = output;
        }

        return pixels;
    }

    /**
     * 3-entry-per-unit mapping for an interleave resample (dst→src). For output unit {@code i}:
     * {@code {i0, i1, p}} where the blend is {@code v - (v >> p) + (src[i1] >> p)}; {@code p == 0}
     * (i0 == i1) is an exact passthrough.
     */
    public static int[] computeMapping(int currentDim, int dstDim) {
        final int FILTER_PRECISION = 3;
        final int PRECISION = 1 << FILTER_PRECISION;

        int[] weights = new int[dstDim * 3];
        double scale = (float) ((double) dstDim / currentDim);

        for (int dstPos = 0; dstPos < dstDim; dstPos++) {
            // Centres are half-pixel aligned here, unlike computeWeights, which pins the end
            // samples.
            double offset = (dstPos + 0.5) / scale - 0.5;
            int srcPos = (int) Math.floor(offset);
            double frac = offset - srcPos;
            // Fractions are quantised to eighths, and 8/8 rolls over to the next source sample
            // with no blend.
            int pos = (int) Math.floor(frac * PRECISION + 0.5);
            if (pos == 8) {
                srcPos++;
                pos = 0;
            }

            int index0 = srcPos < 0 ? 0 : (srcPos > currentDim - 1 ? currentDim - 1 : srcPos);
            int index1 = srcPos + 1 < 0 ? 0 : (srcPos + 1 > currentDim - 1 ? currentDim - 1 : srcPos + 1);
            int base = dstPos * 3;
            // Example for 4 to 8: output 1 has offset 0.25 and pos 2, so index0 = 0 is primary and
            // index1 = 1 secondary with p = 3, giving about 7/8·v0 + 1/8·v1. Positions 5 to 7 swap
            // the roles; pos 4 gives p = 1, an even split.
            if (pos == 0) {
                weights[base] = index0;
                weights[base + 1] = index0;
                weights[base + 2] = 0;
            } else if (pos >= 4 && !(pos == 4 && frac <= 0.5)) {
                weights[base] = index1;
                weights[base + 1] = index0;
                weights[base + 2] = pos - 3;
            } else {
                weights[base] = index0;
                weights[base + 1] = index1;
                weights[base + 2] = 5 - pos;
            }
        }
        return weights;
    }
}
