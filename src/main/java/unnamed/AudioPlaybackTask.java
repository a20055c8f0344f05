/*
 * Generates metronome audio on its own thread. It feeds a 44100 Hz mono 16-bit streaming
 * AudioTrack in 256-sample buffers, and a click starts whenever the running sample count passes
 * the next tick position. The loop runs while the Metronome's generation equals the value stored
 * in sampleRate, so changing that generation ends it. frameSize serves as ticks per beat and
 * stepSamples as samples between ticks. Each beat tick also posts a FlashRunnable to the main
 * handler.
 */
package unnamed;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

/*
 * 节拍器的发声线程：用 AudioTrack 按拍子写入点击音，节拍器的 generation 变了就停。
 */
public final class AudioPlaybackTask implements Runnable {
  public final Metronome player;
  public final double startSeconds;
  public final int startIndex;
  public final int frameSize;
  public final int sampleRate;
  public final double stepSamples;

  public AudioPlaybackTask(Metronome player, double startSeconds, int startIndex, int frameSize, int sampleRate, double stepSamples) {
    this.player = player;
    this.startSeconds = startSeconds;
    this.startIndex = startIndex;
    this.frameSize = frameSize;
    this.sampleRate = sampleRate;
    this.stepSamples = stepSamples;
  }

  @Override
  public final void run() {
        Metronome player = this.player;
        double startSec = startSeconds;
        int startC = startIndex;
        int ticksPerBeat = frameSize;
        int myGen = sampleRate;
        double cd = stepSamples;
        int minBuf = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int bufSize = Math.max(minBuf, 2048);
        AudioTrack track = new AudioTrack.Builder()
            .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            .setAudioFormat(new AudioFormat.Builder().setSampleRate(44100).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(bufSize).setTransferMode(AudioTrack.MODE_STREAM).build();
        track.play();
        int buf = 256;
        short[] out = new short[buf];
        // The first tick lands at startSeconds converted to samples, e.g. 0.5 s gives sample
        // 22050; a negative start clamps to 0.
        double nextClick = Math.max(0.0, startSec) * 44100.0;
        // This starts one below the first tick so the increment below lands on it: with 2 ticks
        // per beat and startIndex 3, the first tick is 6, which is beat 3.
        int globalTick = Math.max(0, startC) * ticksPerBeat - 1;
        long written = 0;   /* 已写出的样本数 */
        int clickIdx = 0;
        short[] clickData = null;
        while (player.generation == myGen) {
          for (int i = 0; i < buf; i++) {
            long samplePos = written + i;
            if (samplePos >= (long) nextClick) {
              globalTick++;
              if ((globalTick % ticksPerBeat) == 0) {
                int beat = globalTick / ticksPerBeat;
                int step = beat % Math.max(1, player.beats);
                boolean isDown = player.accentOn && step == 0;
                clickData = isDown ? player.accentClick : player.beatClick;
                player.mainHandler.post(new FlashRunnable(player, myGen, step, isDown));
              } else {
                clickData = player.subClick;
              }
              // Muting only drops the sound; ticks still advance and the beat flash is still
              // posted.
              if (!player.soundOn) clickData = null;
              nextClick += cd;
              clickIdx = 0;
            }
            short sample = 0;
            if (clickData != null && clickIdx < clickData.length) { sample = clickData[clickIdx]; clickIdx++; }
            out[i] = sample;
          }
          track.write(out, 0, buf);
          written += buf;
        }
        try { track.stop(); track.release(); } catch (Throwable ignored) {}
  }
}
