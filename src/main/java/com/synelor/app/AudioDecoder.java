/*
 * Turns an audio file into 16 kHz mono signed 16-bit samples, and can scale those samples to
 * floats or save them as a WAV file. decodePcm16k feeds the first audio track through a platform
 * decoder and collects each output chunk in a ShortArrayBuilder, which folds channels to mono.
 * Only after the stream ends does it resample the whole array, if the source rate differs.
 * writeWav always writes a 16 kHz mono header, so it expects samples already in that form.
 */
package com.synelor.app;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

import kotlin.text.Charsets;

public final class AudioDecoder {
   public static final int SAMPLE_RATE = 16000;
   public static final AudioDecoder INSTANCE = new AudioDecoder();

   private AudioDecoder() {
   }

   public final short[] decodePcm16k(File file) throws IOException {
      MediaExtractor extractor = new MediaExtractor();
      extractor.setDataSource(file.getPath());
      int trackCount = extractor.getTrackCount();
      Integer audioTrack = null;

      for (int index = 0; index < trackCount; index++) {
         MediaFormat fmt = extractor.getTrackFormat(index);
         String mime = fmt.getString(MediaFormat.KEY_MIME);
         if (mime != null && mime.startsWith("audio/")) {
            audioTrack = index;
            break;
         }
      }

      if (audioTrack == null) {
         extractor.release();
         throw new IllegalStateException("no audio track");
      } else {
         extractor.selectTrack(audioTrack);
         MediaFormat format = extractor.getTrackFormat(audioTrack);
         String mime = format.getString(MediaFormat.KEY_MIME);
         MediaCodec codec;
         try {
            codec = MediaCodec.createDecoderByType(mime);
         } catch (IOException | RuntimeException e) {
            extractor.release();
            throw e;
         }
         codec.configure(format, null, null, 0);
         codec.start();
         MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
         // Rate and channel count from the container are provisional; the decoder may report
         // different values when its output format changes.
         int inputRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
         int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
         ShortArrayBuilder builder = new ShortArrayBuilder();

         try {
            boolean outputDone = false;
            boolean inputDone = false;

            // Input and output are interleaved with 10 ms waits so neither side blocks the other;
            // the loop ends only when an output buffer carries the end-of-stream flag, not
            // when input runs out.
            while (!outputDone) {
               if (!inputDone) {
                  int inputIndex = codec.dequeueInputBuffer(10000L);
                  if (inputIndex >= 0) {
                     ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                     int size = extractor.readSampleData(inputBuffer, 0);
                     // A negative size means the extractor has no more samples; an empty buffer
                     // flagged end-of-stream then tells the decoder to drain what it holds.
                     if (size < 0) {
                        // end of stream
                        codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                     } else {
                        codec.queueInputBuffer(inputIndex, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                     }
                  }
               }

               int outputIndex = codec.dequeueOutputBuffer(info, 10000L);
               if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                  // output format changed
                  MediaFormat outFmt = codec.getOutputFormat();
                  inputRate = outFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                  // Chunks decoded after this point are mixed down with the new channel count, and
                  // the last reported rate decides whether resampling happens.
                  channels = outFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
               } else if (outputIndex >= 0) {
                  ByteBuffer outputBuffer = codec.getOutputBuffer(outputIndex);
                  outputBuffer.position(info.offset);
                  outputBuffer.limit(info.offset + info.size);
                  ShortBuffer sb = outputBuffer.order(ByteOrder.nativeOrder()).asShortBuffer();
                  short[] chunk = new short[sb.remaining()];
                  sb.get(chunk);
                  builder.addFrames(chunk, channels);
                  codec.releaseOutputBuffer(outputIndex, false);
                  if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                     outputDone = true;
                  }
               }
            }
         } finally {
            // Codec and extractor are released even when decoding throws, so a failed file does
            // not keep the native decoder resources.
            codec.stop();
            codec.release();
            extractor.release();
         }

         short[] raw = builder.toArray();
         return inputRate == SAMPLE_RATE ? raw : this.resample(raw, inputRate, SAMPLE_RATE);
      }
   }

   // Linear interpolation between neighbouring samples.
   private final short[] resample(short[] input, int fromRate, int toRate) {
      if (input.length == 0) {
         return input;
      } else {
         // Output length scales by toRate/fromRate in long arithmetic so the product cannot
         // overflow int, e.g. 480 samples at 48000 Hz become 160 at 16000 Hz.
         int outLen = (int)((long)input.length * toRate / fromRate);
         short[] out = new short[outLen];

         for(int i = 0; i < outLen; ++i) {
            // Each output sample maps back to a fractional source position, e.g. i = 1 from 44100
            // to 16000 Hz gives 2.75625, so i0 = 2 and weight f = 0.75625 falls on the next
            // sample.
            double srcPos = (double)i * fromRate / toRate;
            int i0 = (int)srcPos;
            int lastIndex = input.length - 1;
            if (i0 > lastIndex) {
               i0 = lastIndex;
            }

            int i1 = Math.min(i0 + 1, input.length - 1);
            double f = srcPos - (double)i0;
            out[i] = (short)(input[i0] * (1 - f) + input[i1] * f);
         }

         return out;
      }
   }

   public final float[] toFloats(short[] pcm16) {
      float[] floats = new float[pcm16.length];

      for(int i = 0; i < floats.length; ++i) {
         short sample = pcm16[i];
         // Dividing by 32768 maps -32768 to exactly -1.0 and 32767 to just under 1.0.
         floats[i] = sample / 32768f;
      }

      return floats;
   }

   // Writes 16 kHz mono 16-bit PCM as a WAV file.
   public final void writeWav(short[] pcm16, File file) throws IOException {
      int dataSize = pcm16.length * 2;
      // Header and samples share one little-endian buffer of 44 + 2·n bytes, e.g. 16000 samples
      // give 32000 data bytes, a RIFF size field of 32036 and a 32044-byte file.
      ByteBuffer header = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
      Charset charset = Charsets.UTF_8;
      header.put("RIFF".getBytes(charset)).putInt(36 + dataSize);
      header.put("WAVE".getBytes(charset));
      // Format chunk: 16 bytes long, PCM (1), one channel, 16000 Hz, 32000 bytes per second,
      // 2-byte frames, 16 bits per sample.
      header.put("fmt ".getBytes(charset)).putInt(16).putShort((short)1).putShort((short)1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short)2).putShort((short)16);
      header.put("data".getBytes(charset)).putInt(dataSize);

      for (short sample : pcm16) {
         header.putShort(sample);
      }

      File parent = file.getParentFile();
      if (parent != null) {
         parent.mkdirs();
      }

      byte[] bytes = header.array();
      try (FileOutputStream out = new FileOutputStream(file)) {
         out.write(bytes);
      }
   }

   public static final class ShortArrayBuilder {
      /**
       * Starts with room for 160000 samples and at least doubles when full, so appends take
       * amortised constant time.
       */
      private short[] data = new short[160000];
      private int size;

      // Appends samples, averaging interleaved channels down to mono.
      public final void addFrames(short[] frames, int channels) {
         int frameCount = frames.length;
         if (channels > 1) {
            // Trailing shorts that do not fill a whole frame are dropped, e.g. 7 shorts with 2
            // channels give 3 frames.
            frameCount /= channels;
         }

         if (size + frameCount > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, size + frameCount));
         }

         if (channels > 1) {
            for(int f = 0; f < frameCount; ++f) {
               int sum = 0;

               for(int ch = 0; ch < channels; ++ch) {
                  // The int sum holds several 16-bit values without overflow; integer division
                  // then truncates toward zero, e.g. samples 3 and -4 average to 0.
                  sum += frames[f * channels + ch];
               }

               data[size + f] = (short)(sum / channels);
            }
         } else {
            System.arraycopy(frames, 0, data, size, frameCount);
         }

         size += frameCount;
      }

      public final short[] toArray() {
         return Arrays.copyOf(data, size);
      }
   }
}
