/*
 * Converts between 320-byte PCM frames and single AMR-NB frames using one encoder and one decoder,
 * both mono at 8000 Hz and started in the constructor. Failures give a fixed fallback, not an
 * exception: encode yields the one-byte frame 0x7c and decode yields 320 zero bytes. encodeTime
 * and decodeTime are presentation timestamps that advance by 20 000 microseconds after each
 * transcode call that returns.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** Encodes and decodes AMR-NB frames with the platform MediaCodec. */
public final class AmrCodec implements AutoCloseable {
  public static final int[] frameSizes = {95, 103, 118, 134, 148, 159, 204, 244, 39, -1, -1, -1, -1, -1, -1, 0};
  
  public MediaCodec encoder;
  public MediaCodec decoder;
  public long encodeTime;
  public long decodeTime;

  public AmrCodec() throws IOException {
    try {
      
      MediaFormat encoderFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AMR_NB, 8000, 1);
      
      encoderFormat.setInteger("bitrate", 12200);
      encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AMR_NB);
      encoder.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      encoder.start();
      decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AMR_NB);
      
      MediaFormat decoderFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AMR_NB, 8000, 1);
      decoder.configure(decoderFormat, null, null, 0);
      decoder.start();
    } catch (IOException | RuntimeException failure) {
      // close copes with a partly built state: fields still null are skipped and stop errors on an
      // unstarted codec are ignored.
      close();
      throw failure;
    }
  }

  public byte[] encode(byte[] pcm) {
    if (pcm.length != 320) {
      return new byte[]{0x7c};
    }
    try {
      byte[] storage = transcode(encoder, pcm, encodeTime);
      encodeTime += 20_000;
      if (storage.length >= 6 && storage[0] == 0x23) {
        storage = Arrays.copyOfRange(storage, 6, storage.length);
      }
      // A 31-byte frame without its header byte gets 0x3c prepended: (0x3c >> 3) & 0x0f is 7,
      // frameSizes[7] is 244 bits, and 1 + (244 + 7) / 8 is 32, which validateFrame accepts.
      if (storage.length == 31) {
        byte[] firmware = new byte[32];
        firmware[0] = 0x3c;
        System.arraycopy(storage, 0, firmware, 1, 31);
        storage = firmware;
      }
      if (storage.length == 0) {
        return new byte[]{0x7c};
      }
      validateFrame(storage);
      return storage;
    } catch (Exception e) {
      Log.w("PhoneAMR", "encode error: " + e.getMessage());
      return new byte[]{0x7c};
    }
  }

 
  public byte[] decode(byte[] firmware) {
    // 0x7c yields mode 15, whose size is 0 bits, so the lone-byte fallback from encode decodes
    // straight to silence without touching the codec.
    if (firmware.length == 0 || (firmware.length == 1 && ((firmware[0] >> 3) & 0x0f) == 15)) {
      return new byte[320];
    }
    try {
      validateFrame(firmware);
      byte[] storage = transcode(decoder, firmware, decodeTime);
      decodeTime += 20_000;
      if (storage.length != 320) {
        return new byte[320];
      }
      return storage;
    } catch (Exception e) {
      Log.w("PhoneAMR", "decode error: " + e.getMessage());
      return new byte[320];
    }
  }

  public static void validateFrame(byte[] storage) {
    if (storage.length == 0) {
      throw new IllegalArgumentException("empty AMR");
    }
    int mode = (storage[0] >> 3) & 0x0f;
    int frameBits = frameSizes[mode];
    // A frame is one header byte plus the mode's bits rounded up to whole bytes; mode 8 with 39
    // bits needs 6 bytes in all, and modes 9 to 14 are rejected outright.
    if (frameBits < 0 || storage.length != 1 + (frameBits + 7) / 8) {
      throw new IllegalArgumentException("AMR storage frame");
    }
  }

  public static byte[] transcode(MediaCodec codec, byte[] input, long pts) {
    // If no input buffer frees up within 100 ms the input is dropped, yet the output is still
    // polled.
    int inputIndex = codec.dequeueInputBuffer(100_000);
    if (inputIndex >= 0) {
      ByteBuffer buffer = codec.getInputBuffer(inputIndex);
      if (buffer != null) {
        ((Buffer) buffer).clear();
        buffer.put(input);
        codec.queueInputBuffer(inputIndex, 0, input.length, pts, 0);
      }
    }
    MediaCodec.BufferInfo result = new MediaCodec.BufferInfo();
    // Up to eight polls of 25 ms each, about 200 ms at most; empty and codec-config buffers are
    // skipped, and the finally block releases every dequeued buffer, skipped ones included.
    for (int attempt = 0; attempt < 8; attempt++) {
      int outputIndex = codec.dequeueOutputBuffer(result, 25_000);
      if (outputIndex < 0) {
        continue;
      }
      try {
        if (result.size == 0 || (result.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
          continue;
        }
        ByteBuffer output = codec.getOutputBuffer(outputIndex);
        if (output == null) {
          throw new IllegalStateException("codec output");
        }
        ((Buffer) output).position(result.offset);
        ((Buffer) output).limit(result.offset + result.size);
        byte[] complete = new byte[result.size];
        output.get(complete);
        return complete;
      } finally {
        codec.releaseOutputBuffer(outputIndex, false);
      }
    }
    // An empty result is not an error here: encode turns it into 0x7c and decode into silence.
    return new byte[0];
  }

  @Override
  public void close() {
    if (encoder != null) {
      try {
        encoder.stop();
      } catch (IllegalStateException ignored) {
      }
      encoder.release();
      encoder = null;
    }
    if (decoder != null) {
      try {
        decoder.stop();
      } catch (IllegalStateException ignored) {
      }
      decoder.release();
      decoder = null;
    }
  }
}
