/*
 * Reads a little-endian binary graph of nodes, each with an op code, two input tensors, one output
 * tensor and op-specific weights stored as half floats. After parsing, load finds the last node
 * that reads each tensor. It then gives each tensor a buffer slot, so that tensors whose readers
 * have finished share arrays. At evaluation time cachedBuffer hands out per-slot arrays from an
 * EvalCache, growing them when needed. skipFused groups a conv with a following activation and
 * pool, both during slot planning and for callers.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class ModelLoader {

    public final int[] ops;
    public final int[] inputA;
    public final int[] inputB;
    public final int[] outputs;
    public final int[] inSize;
    public final int[] outSize;
    public final float[][] weights;
    public final float[][] biases;
    public final float[] scalars;
    /**
     * Indexed by tensor id, not node; -1 means no slot was assigned.
     */
    public int[] slotByNode;
    /**
     * Number of distinct buffer slots the plan needs, at least 1.
     */
    public int slotCount;
    public final int dimA;
    public final int dimB;
    public final int dimC;
    public final int dimD;

    /**
     * Per-thread holder for an EvalCache, so each thread can keep its own buffers.
     */
    public static final ThreadLocal<EvalCache> current = new ThreadLocal<>();

    public ModelLoader(int dimA, int dimB, int dimC, int dimD, int count) {

      this.dimA = dimA;
      this.dimB = dimB;
      this.dimC = dimC;
      this.dimD = dimD;
      this.ops = new int[count];
      this.inputA = new int[count];
      this.inputB = new int[count];
      this.outputs = new int[count];
      this.inSize = new int[count];
      this.outSize = new int[count];
      this.weights = new float[count][];
      this.biases = new float[count][];
      this.scalars = new float[count];

   }

   // Decodes little-endian half-precision floats.
   public static float[] readHalfFloats(DataInputStream data, int count) throws IOException {
      // Each value takes two bytes. The low byte comes first, as the shift by 8 in the loop shows.
      byte[] raw = new byte[count * 2];
      data.readFully(raw);
      float[] values = new float[count];

      for(int index = 0; index < count; ++index) {
         // Example: bytes 00 3C give bits 0x3C00, exponent 15 and mantissa 0, which decodes to 1.0
         // below.
         int bits = raw[index * 2] & 255 | (raw[index * 2 + 1] & 255) << 8;
         int sign = bits >> 15 & 1;
         int exponent = bits >> 10 & 31;
         int mantissa = bits & 1023;
         float value;
         if (exponent == 0) {
            // An exponent of 0 is the subnormal range: the mantissa times 2^-24, with no implicit
            // leading 1.
            value = (float)mantissa * 5.9604645E-8F;
         } else if (exponent == 31) {
            if (mantissa == 0) {
               value = Float.POSITIVE_INFINITY;
            } else {
               value = Float.NaN;
            }
         } else {
            // Normal values are (1 + mantissa/1024) * 2^(exponent-15).
            value = (float)((double)((float)mantissa / 1024.0F + 1.0F) * Math.pow((double)2.0F, (double)(exponent - 15)));
         }

         if (sign != 0) {
            value = -value;
         }

         values[index] = value;
      }

      return values;
   }

   public static ModelLoader load(InputStream input) throws IOException {
      // DataInputStream reads ints big-endian, so every header and node field below goes through
      // Integer.reverseBytes to read the file's little-endian order.
      DataInputStream data = new DataInputStream(new BufferedInputStream(input, 65536));
      byte[] magic = new byte[4];
      data.readFully(magic);
      // The four-byte tag must match exactly; otherwise loading stops before anything is
      // allocated.
      if (magic[0] != 89 || magic[1] != 83 || magic[2] != 77 || magic[3] != 49) {
         throw new IOException("bad file");
      } else {
         int dimA = Integer.reverseBytes(data.readInt());
         int dimB = Integer.reverseBytes(data.readInt());
         int dimC = Integer.reverseBytes(data.readInt());
         int dimD = Integer.reverseBytes(data.readInt());
         // dimC is later used as the tensor count and dimD as a tensor id, so both must be valid
         // in that range.
         int count = Integer.reverseBytes(data.readInt());
         ModelLoader model = new ModelLoader(dimA, dimB, dimC, dimD, count);
         int[] ops = model.ops;
         int[] inputA = model.inputA;
         int[] inputB = model.inputB;
         int[] outputs = model.outputs;
         int[] inSize = model.inSize;
         int[] outSize = model.outSize;
         float[][] weights = model.weights;
         float[][] biases = model.biases;

         for(int node = 0; node < count; ++node) {
            ops[node] = Integer.reverseBytes(data.readInt());
            inputA[node] = Integer.reverseBytes(data.readInt());
            inputB[node] = Integer.reverseBytes(data.readInt());
            outputs[node] = Integer.reverseBytes(data.readInt());
            int op = ops[node];
            // Op 1 (conv) accepts only 3x3 kernels with stride 1, so each filter-channel pair has
            // exactly 9 taps.
            if (op == 1) {
               int filters = Integer.reverseBytes(data.readInt());
               int channels = Integer.reverseBytes(data.readInt());
               int kernelHeight = Integer.reverseBytes(data.readInt());
               int kernelWidth = Integer.reverseBytes(data.readInt());
               int stride = Integer.reverseBytes(data.readInt());
               if (kernelHeight != 3 || kernelWidth != 3 || stride != 1) {
                  throw new IOException("bad conv");
               }

               inSize[node] = filters;
               outSize[node] = channels;
               float[] packed = readHalfFloats(data, filters * channels * 9);
               float[] reordered = new float[packed.length];

               // [filter][channel][tap] -> [tap][channel][filter]
               for(int filter = 0; filter < filters; ++filter) {
                  for(int channel = 0; channel < channels; ++channel) {
                     for(int tap = 0; tap < 9; ++tap) {
                        // Example with 2 filters and 3 channels, taking filter 1, channel 2, tap
                        // 4: source (1*3+2)*9+4 = 49 goes to (4*3+2)*2+1 = 29.
                        reordered[(tap * channels + channel) * filters + filter] = packed[(filter * channels + channel) * 9 + tap];
                     }
                  }
               }

               weights[node] = reordered;
               biases[node] = readHalfFloats(data, filters);
            } else {
               // Op 3 (pool) stores its factor in inSize and accepts only 2, matching maxPool2x2.
               if (op == 3) {
                  inSize[node] = Integer.reverseBytes(data.readInt());
                  if (inSize[node] != 2) {
                     throw new IOException("bad pool");
                  }
               } else if (op == 5) {
                  int rows = Integer.reverseBytes(data.readInt());
                  int cols = Integer.reverseBytes(data.readInt());
                  inSize[node] = rows;
                  outSize[node] = cols;
                  weights[node] = readHalfFloats(data, cols * rows);
                  biases[node] = readHalfFloats(data, rows);
               } else if (op == 7 || op == 10) {
                  float scalar = Float.intBitsToFloat(Integer.reverseBytes(data.readInt()));
                  model.scalars[node] = scalar;
               }
            }
         }

         int nodeCount = ops.length;
         int tensorCount = model.dimC;
         // Index of the last node that reads each tensor.
         int[] lastUse = new int[tensorCount];
         Arrays.fill(lastUse, -1);

         // Inputs of fused activation and pool nodes are skipped here, because the loop jumps to
         // fusedEnd. A conv that is fused is marked as reading its own output, so that output
         // stays live at least through the conv.
         for(int node = 0; node < nodeCount; ++node) {
            int first = inputA[node];
            lastUse[first] = Math.max(lastUse[first], node);
            int second = inputB[node];
            if (second >= 0) {
               lastUse[second] = Math.max(lastUse[second], node);
            }

            if (ops[node] == 1) {
               int fusedEnd = model.skipFused(node);
               if (fusedEnd > node) {
                  int output = outputs[node];
                  lastUse[output] = Math.max(lastUse[output], node);
               }

               node = fusedEnd;
            }
         }

         // This tensor is marked as read forever, so its slot is never handed to another tensor.
         lastUse[model.dimD] = Integer.MAX_VALUE;
         model.slotByNode = new int[tensorCount];
         Arrays.fill(model.slotByNode, -1);
         // Tensor currently held by each buffer slot.
         int[] slotOwner = new int[tensorCount + 1];
         Arrays.fill(slotOwner, -1);
         // Tensor 0 is placed in slot 0 before planning, so it is never allocated a slot.
         model.slotByNode[0] = 0;
         slotOwner[0] = 0;
         model.slotCount = 1;

         int fusedEnd;
         for(int node = 0; node < nodeCount; node = fusedEnd + 1) {
            // A fused group emits only the conv output and the group's final output. An activation
            // output in the middle of a three-node group gets no slot.
            fusedEnd = ops[node] == 1 ? model.skipFused(node) : node;
            int[] produced;
            if (fusedEnd > node) {
               produced = new int[]{outputs[node], outputs[fusedEnd]};
            } else {
               produced = new int[]{outputs[node]};
            }

            int producedCount = produced.length;

            for(int index = 0; index < producedCount; ++index) {
               int tensor = produced[index];
               // First slot that is empty or whose tensor is no longer read.
               int slot = 0;

               while(true) {
                  int owner = slotOwner[slot];
                  // A slot is reusable only when its tensor's last reader comes before this node.
                  // A tensor read by this node therefore never shares a slot with this node's
                  // output. Example: if node 0 reads tensor 0 and writes tensor 1, tensor 1 gets
                  // slot 1; if node 1 then writes tensor 2, it reuses slot 0.
                  if (owner < 0 || lastUse[owner] < node) {
                     break;
                  }

                  ++slot;
               }

               slotOwner[slot] = tensor;
               model.slotByNode[tensor] = slot;
               // The slot is advanced to a count so it can be compared with slotCount.
               ++slot;
               if (slot > model.slotCount) {
                  model.slotCount = slot;
               }

               // After placement, the conv output of a fused group has its last use set to this
               // node. The group's final output then skips that slot, and later nodes can reuse
               // it.
               if (tensor == outputs[node] && fusedEnd > node) {
                  lastUse[tensor] = node;
               }
            }
         }

         return model;
      }
   }

   /**
    * The layout is row, then column, then channel, with depth values per pixel. Odd sizes drop the
    * last row or column: a width of 5 gives 2 output columns.
    */
   public static void maxPool2x2(float[] source, int depth, int height, int width, float[] target, boolean relu) {
      int outHeight = height / 2;
      int outWidth = width / 2;

      for(int row = 0; row < outHeight; ++row) {
         for(int col = 0; col < outWidth; ++col) {
            // Example with width 4 and depth 3 at output (1,1): topLeft = (4*2+2)*3 = 30, and
            // bottomLeft = 4*3+30 = 42.
            int topLeft = (width * (row * 2) + col * 2) * depth;
            int topRight = topLeft + depth;
            int bottomLeft = width * depth + topLeft;
            int bottomRight = bottomLeft + depth;
            int outBase = (row * outWidth + col) * depth;

            for(int channel = 0; channel < depth; ++channel) {
               float max = source[topLeft + channel];
               if (source[topRight + channel] > max) {
                  max = source[topRight + channel];
               }

               float value = max;
               if (source[bottomLeft + channel] > max) {
                  value = source[bottomLeft + channel];
               }

               max = value;
               if (source[bottomRight + channel] > value) {
                  max = source[bottomRight + channel];
               }

               value = max;
               // The clamp runs after the max, so a window that is all negative becomes 0.
               if (relu && max < 0.0F) {
                  value = 0.0F;
               }

               target[outBase + channel] = value;
            }
         }
      }

   }

   public static void setSlot(EvalCache cache, int index, int x, int y, int tag) {
      cache.xIndex[index] = x;
      cache.yIndex[index] = y;
      cache.tags[index] = tag;
   }

   // Returns the last node of a conv that is followed by a fused activation and pooling.
   public final int skipFused(int node) {
      // Returns node itself when nothing follows it, node+1 for an activation only, or node+2 when
      // a pool also follows. Each step must read the previous step's output.
      int next = node + 1;
      boolean hasActivation;
      if (next < this.ops.length && this.ops[next] == 2 && this.inputA[next] == this.outputs[node]) {
         hasActivation = true;
      } else {
         hasActivation = false;
      }

      boolean hasPool;
      if (hasActivation && node + 2 < this.ops.length && this.ops[node + 2] == 3 && this.inputA[node + 2] == this.outputs[next]) {
         hasPool = true;
      } else {
         hasPool = false;
      }

      if (hasPool) {
         node += 2;
      } else if (hasActivation) {
         node = next;
      }

      return node;
   }

   /**
    * Slots are indexed by tensor through slotByNode. Tensors sharing a slot also share its array,
    * so a later tensor overwrites an earlier one's data.
    */
   public final float[] cachedBuffer(EvalCache cache, int node, int size) {
      int slot = this.slotByNode[node];
      float[][] points = cache.points;
      // The array is reallocated only when it is missing or shorter than size. A longer array is
      // kept, so it may hold stale values past size.
      if (points[slot] == null || points[slot].length < size) {
         points[slot] = new float[size];
      }

      return points[slot];
   }
}
