/*
 * Runs a small feed-forward network over one rectangle of a scaled image. The rectangle is clipped
 * to the image, resampled to the network's tw×th input at one byte per pixel, scaled to 0..1 and
 * stored as a 1-channel tensor in slot 0. The ops listed in ModelLoader then run in order: each
 * reads its input's shape and buffer from the EvalCache and registers its result through
 * cachedBuffer and setSlot, so later ops can use earlier outputs. Tensors are stored interleaved,
 * with element (y, x, ch) at (y*w+x)*c+ch, and the dimD node's values are returned.
 */
package unnamed;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * 对图像区域做一次网络推理：裁剪并缩放为网络输入尺寸后逐层计算，返回输出层数据；
 * 区域为空时返回 null。
 */
public final class ImageInferenceTask implements Callable<float[]> {

    /**
     * Op codes as stored in ModelLoader.ops; call dispatches on them and throws for any other
     * value.
     */
    private static final int OP_CONV = 1;
    private static final int OP_RELU = 2;
    private static final int OP_MAX_POOL = 3;
    private static final int OP_GLOBAL_MAX = 4;
    private static final int OP_DENSE = 5;
    private static final int OP_ADD = 6;
    private static final int OP_MUL_SCALAR = 7;
    private static final int OP_SOFTMAX = 8;
    private static final int OP_SIGMOID = 9;
    private static final int OP_Y_MINUS_X = 10;
    /**
     * Convolutions are 3×3 with stride 1, and taps outside the image are skipped, so output height
     * and width equal the input's.
     */
    private static final int CONV_KERNEL = 3;

    public final ScaledImage bitmap;
    public final ModelLoader network;
    public final int[] region;

    public ImageInferenceTask(ModelLoader network, ScaledImage bitmap, int[] region) {
        this.network = network;
        this.bitmap = bitmap;
        this.region = region;
    }

    @Override
    public float[] call() {
        ModelLoader n = network;
        int tw = n.dimA, th = n.dimB;
        float[] result = null;

        int[] r = region;
        // Clipping example: with image width 100 and region {90, 10, 20, 30}, x0 = 90 and x1 =
        // min(100, 110) = 100, so only 10 columns are resampled.
        int x0 = Math.max(0, r[0]), y0 = Math.max(0, r[1]);
        int x1 = Math.min(bitmap.width, r[0] + r[2]);
        int y1 = Math.min(bitmap.height, r[1] + r[3]);
        byte[] dst = null;
        if (x1 > x0 && y1 > y0) dst = ScaledImage.resampleBytes(bitmap.pixels, bitmap.width, x0, y0, x1 - x0, y1 - y0, tw, th);

        if (dst != null) {
            // The evaluation cache is fetched from ModelLoader.current and created and stored
            // there on first use, so later calls reuse its buffers.
            EvalCache cache = (EvalCache) ModelLoader.current.get();
            if (cache == null) {
                cache = new EvalCache();
                ModelLoader.current.set(cache);
            }
            // Arrays.copyOf grows the slot table and keeps the buffers already allocated.
            if ((cache.points.length) < n.slotCount) {
                cache.points = Arrays.copyOf(cache.points, n.slotCount);
            }
            // The three shape arrays are read below as channels, height and width per node, and
            // are reallocated together whenever they are shorter than dimC.
            if ((cache.xIndex.length) < n.dimC) {
                cache.xIndex = new int[n.dimC];
                cache.yIndex = new int[n.dimC];
                cache.tags = new int[n.dimC];
            }
            int px = tw * th;
            float[] input = n.cachedBuffer(cache, 0, px);
            for (int i = 0; i < px; i++) {
                // Unsigned byte to 0..1, for example 255 gives 1.0 and 128 gives about 0.502.
                input[i] = (dst[i] & 0xFF) * (1f / 255f);
            }
            // The input is registered as 1 channel of th rows by tw columns.
            ModelLoader.setSlot(cache, 0, 1, th, tw);
            for (int i = 0; i < n.ops.length; i++) {
                int src = n.inputA[i];
                int outSlot = n.outputs[i];
                // Shapes are looked up by node id, while the data comes from that node's slot
                // through slotByNode.
                int c = cache.xIndex[src], h = cache.yIndex[src], w = cache.tags[src];
                int sz = c * h * w;
                float[] in = cache.points[n.slotByNode[src]];
                float[] buf;
                int op = n.ops[i];
                float[] sc = n.scalars;
                // Computes scalar minus input, for example a = 1 turns 0.2 into 0.8.
                if (op == OP_Y_MINUS_X) {
                    buf = n.cachedBuffer(cache, outSlot, sz);
                    float a = sc[i];
                    for (int k = 0; k < sz; k++) {
                        buf[k] = a - in[k];
                    }
                    ModelLoader.setSlot(cache, outSlot, c, h, w);
                } else if (op == OP_MUL_SCALAR) {
                    buf = n.cachedBuffer(cache, outSlot, sz);
                    float a = sc[i];
                    for (int k = 0; k < sz; k++) {
                        buf[k] = in[k] * a;
                    }
                    ModelLoader.setSlot(cache, outSlot, c, h, w);
                } else if (op == OP_RELU) {
                    buf = n.cachedBuffer(cache, outSlot, sz);
                    for (int k = 0; k < sz; k++) {
                        float v = in[k];
                        buf[k] = v > 0 ? v : 0;
                    }
                    ModelLoader.setSlot(cache, outSlot, c, h, w);
                } else if (op == OP_CONV) {
                    float[][] bi = n.biases, wt = n.weights;
                    int[] xi = n.inSize;
                    // skipFused reports how many following ops fold into this conv: end > i means
                    // a ReLU follows, and end == i+2 means a ReLU and a pool follow.
                    int end = n.skipFused(i);
                    boolean reluF = end > i;
                    boolean poolF = end == i + 2;
                    // The output channel count is taken from inSize[i].
                    int oc = xi[i];
                    buf = n.cachedBuffer(cache, outSlot, oc * h * w);
                    float[] W = wt[i], B = bi[i];
                    int hw = h * w;
                    // Each output pixel starts from the oc biases, so the scatter loop below only
                    // has to add products.
                    for (int p = 0; p < hw; p++) {
                        System.arraycopy(B, 0, buf, p * oc, oc);
                    }
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++) {
                            int off = (y * w + x) * c;
                            for (int ch = 0; ch < c; ch++) {
                                float v = in[off + ch];
                                if (v == 0) continue;
                                for (int ky = 0; ky < CONV_KERNEL; ky++) {
                                    // Scatter form of the convolution: the input at (y, x) feeds
                                    // the output at (y+1-ky, x+1-kx). For example, the input at
                                    // (0, 0) with ky = kx = 0 adds to the output at (1, 1).
                                    int yy = y + 1 - ky;
                                    if (yy < 0 || yy >= h) continue;
                                    for (int kx = 0; kx < CONV_KERNEL; kx++) {
                                        int xx = x + 1 - kx;
                                        if (xx < 0 || xx >= w) continue;
                                        int outOff = (yy * w + xx) * oc;
                                        int wBase = (ky * CONV_KERNEL + kx) * c + ch;
                                        // 权重按 [ky][kx][in][out] 行优先存放；buf 已预加偏置，输入为 0 时跳过。
                                        for (int o = 0; o < oc; o++) {
                                            buf[outOff + o] += v * W[wBase * oc + o];
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // With pooling fused, the conv result is pooled straight into op end's output
                    // with the flag true instead of false. Setting i to end makes the loop's i++
                    // skip both fused ops.
                    if (poolF) {
                        ModelLoader.maxPool2x2(buf, oc, h, w, n.cachedBuffer(cache, n.outputs[end], oc * (h / 2) * (w / 2)), true);
                        ModelLoader.setSlot(cache, n.outputs[end], oc, h / 2, w / 2);
                        i = end;
                    } else if (reluF) {
                        // ReLU fused alone: i moves to the ReLU op so its output slot receives the
                        // clamped values and the loop skips it.
                        i++;
                        float[] rb = n.cachedBuffer(cache, n.outputs[i], oc * h * w);
                        for (int j = 0; j < oc * h * w; j++) {
                            rb[j] = buf[j] > 0 ? buf[j] : 0;
                        }
                        ModelLoader.setSlot(cache, n.outputs[i], oc, h, w);
                    } else ModelLoader.setSlot(cache, outSlot, oc, h, w);
                } else if (op == OP_MAX_POOL) {
                    // Output size uses integer halving, for example 7×5 becomes 3×2.
                    buf = n.cachedBuffer(cache, outSlot, c * (h / 2) * (w / 2));
                    ModelLoader.maxPool2x2(in, c, h, w, buf, false);
                    ModelLoader.setSlot(cache, outSlot, c, h / 2, w / 2);
                } else if (op == OP_GLOBAL_MAX) {
                    buf = n.cachedBuffer(cache, outSlot, c);
                    int hw = h * w;
                    // The first pixel seeds the per-channel maxima, and the loop scans the
                    // remaining h*w-1 pixels, giving a c×1×1 result.
                    System.arraycopy(in, 0, buf, 0, c);
                    for (int p = 1; p < hw; p++) {
                        int off = p * c;
                        for (int ch = 0; ch < c; ch++) {
                            float v = in[off + ch];
                            if (v > buf[ch]) {
                                buf[ch] = v;
                            }
                        }
                    }
                    ModelLoader.setSlot(cache, outSlot, c, 1, 1);
                } else if (op == OP_DENSE) {
                    int[] xi = n.inSize, xo = n.outSize;
                    float[][] wt = n.weights, bi = n.biases;
                    // inSize gives the number of outputs and outSize the number of inputs read.
                    // Weights are row-major with on values per output, so 10 outputs from 64
                    // inputs use W[0..639].
                    int inN = xi[i], on = xo[i];
                    buf = n.cachedBuffer(cache, outSlot, inN);
                    float[] W = wt[i], B = bi[i];
                    for (int o = 0; o < inN; o++) {
                        float s = B[o];
                        for (int kk = 0; kk < on; kk++) {
                            s += W[o * on + kk] * in[kk];
                        }
                        buf[o] = s;
                    }
                    ModelLoader.setSlot(cache, outSlot, inN, 1, 1);
                } else if (op == OP_ADD) {
                    // The second operand comes from node inputB[i] and is read with the first
                    // operand's size sz.
                    float[] other = cache.points[n.slotByNode[n.inputB[i]]];
                    buf = n.cachedBuffer(cache, outSlot, sz);
                    for (int k = 0; k < sz; k++) {
                        buf[k] = in[k] + other[k];
                    }
                    ModelLoader.setSlot(cache, outSlot, c, h, w);
                } else if (op == OP_SOFTMAX) {
                    // Length is the channel count c, which covers the whole tensor only when h and
                    // w are 1, as after dense or global max.
                    int inN = c;
                    buf = n.cachedBuffer(cache, outSlot, inN);
                    // Subtracting the maximum keeps exp from overflowing without changing the
                    // result, and the sum is kept in double.
                    float mx = in[0];
                    for (int k = 1; k < inN; k++) {
                        if (in[k] > mx) mx = in[k];
                    }
                    double sum = 0;
                    for (int k = 0; k < inN; k++) {
                        sum += Math.exp(in[k] - mx);
                    }
                    for (int k = 0; k < inN; k++) {
                        buf[k] = (float) (Math.exp(in[k] - mx) / sum);
                    }
                    ModelLoader.setSlot(cache, outSlot, inN, 1, 1);
                } else if (op == OP_SIGMOID) {
                    // Like softmax, only the first c values are transformed.
                    int inN = c;
                    buf = n.cachedBuffer(cache, outSlot, inN);
                    for (int k = 0; k < inN; k++) {
                        buf[k] = (float) (1.0 / (1.0 + Math.exp(-in[k])));
                    }
                    ModelLoader.setSlot(cache, outSlot, inN, 1, 1);
                } else {
                    throw new IllegalStateException("op " + op);
                }
            }

            // The output length is the dimD node's channel count, and the values are copied into a
            // fresh array so the result does not alias the cache's buffer.
            int out = cache.xIndex[n.dimD];
            result = new float[out];
            System.arraycopy(cache.points[n.slotByNode[n.dimD]], 0, result, 0, out);
        }
        return result;
    }


}
