/*
 * Decodes H.264 data with a hardware MediaCodec into raw byte arrays instead of a surface. The
 * constructor sizes the format from the display metrics and configures the codec, with csd-0 when
 * the first buffer matches the SPS pattern. Each decode call queues one input buffer, then drains
 * every ready output buffer. It copies each one into a new array and passes it with the current
 * output color format to the OnDecoderCallback.
 */
package jkl.mno.pqr;

import android.app.Activity;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.DisplayMetrics;

import java.nio.ByteBuffer;

import jkl.mno.pqr.util.AppRTCUtils;

public class EncodeDecode2 {
    private static final long DEFAULT_TIMEOUT_US = 10000L;
    private static final int DEFAULT_I_FRAME_INTERVAL = 10;
    private static final int REPEAT_FRAME_DELAY_US = 100_000;
    private static final int FRAME_RATE = 60;               // 60fps
    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video Coding
    private MediaCodec mCodec;     // 硬解码器
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Static, so every instance shares the same size, and each constructor overwrites it with the
     * display size.
     */
    private static int VIDEO_WIDTH = 640;
    private static int VIDEO_HEIGHT = 480;

    public interface OnDecoderCallback {
        void onFrame(byte[] data, int colorFormat);
    }

    private OnDecoderCallback onDecodeCallback = null;

    public EncodeDecode2(byte[] byte_buffer, Activity activity, OnDecoderCallback onDecodeCallback) {
        this.onDecodeCallback = onDecodeCallback;

        DisplayMetrics dm = AppRTCUtils.getDisplayMetrics(activity);
        VIDEO_WIDTH = dm.widthPixels;
        VIDEO_HEIGHT = dm.heightPixels;
        initCodec(byte_buffer);
    }

    /**
     * Indexes up to 4 are read without a length check, so callers should pass at least five bytes.
     */
    private boolean isSPS(byte[] data) {
        if (data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 1 && data[4] == 0x67) {
            return true;
        } else if (data[0] == 0 && data[1] == 0 && data[2] == 1 && data[3] == 0x67) {
            return true;
        }
        return false;
    }

    private boolean isIFrame(byte[] data) {
        if (data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 1 && data[4] == 0x65) {
            return true;
        } else if (data[0] == 0 && data[1] == 0 && data[2] == 1 && data[3] == 0x65) {
            return true;
        }
        return false;
    }

    /**
     * Configuring with a null surface makes the decoder return frames in its output ByteBuffers,
     * which decode copies out.
     */
    private void initCodec(byte[] CSD) {
        try {
            //硬解码器
            mCodec = MediaCodec.createDecoderByType(MIME_TYPE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 用来标记解码或者编码过程状态
        bufferInfo = new MediaCodec.BufferInfo();
        MediaFormat mediaFormat = createMediaFormat();
        if (isSPS(CSD)) {
            //配置SPS信息
            mediaFormat.setByteBuffer("csd-0", AppRTCUtils.byteArray2byteBuffer(CSD));
        }
        mCodec.configure(mediaFormat, null, null, 0);
        mCodec.start();
    }

    private MediaFormat createMediaFormat () {
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
        // 颜色空间 从 MediaCodecInfo.CodecCapabilities 中选择
        // 表示使用的颜色格式 解码器支持的Color Format
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        return mediaFormat;
    }

    /**
     * Setting mCodec to null makes a second call do nothing.
     */
    public void release () {
        if (mCodec != null) {
            mCodec.stop();
            mCodec.release();
            mCodec = null;
        }
    }

    /**
     * A negative curTime drops the data. If no input buffer frees up within the timeout, the data
     * is dropped too, but output is still drained.
     */
    public void decode(byte[] data, long curTime) {
        if (curTime < 0)
            return;

        boolean isIFrame = isIFrame(data);

        int inputIndex = mCodec.dequeueInputBuffer(DEFAULT_TIMEOUT_US);
        if (inputIndex >= 0) {
            ByteBuffer inputBuffer = mCodec.getInputBuffer(inputIndex);
            if (inputBuffer != null) {
                inputBuffer.clear();
                inputBuffer.put(data, 0, data.length);
                mCodec.queueInputBuffer(inputIndex, 0, data.length, curTime, isIFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            }
        }

        // ---- 解码输出 ----
        int outputIndex = mCodec.dequeueOutputBuffer(bufferInfo, DEFAULT_TIMEOUT_US);
        // Drains output until dequeue returns a negative index, so one call can deliver several
        // frames. Index 0 is a valid buffer.
        while (outputIndex >= 0) {
            ByteBuffer outputBuffer = mCodec.getOutputBuffer(outputIndex);
            if (outputBuffer != null) {
                // Limits the buffer to the valid region the codec reported. For example, offset 16
                // and size 100 copy bytes 16 to 115.
                outputBuffer.position(bufferInfo.offset);
                outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                byte[] yuv = new byte[outputBuffer.remaining()];
                outputBuffer.get(yuv);

                // The format is read for each frame, so a change the codec reports mid-stream
                // reaches the callback.
                int colorFormat = mCodec.getOutputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT);

                if (onDecodeCallback != null) {
                    onDecodeCallback.onFrame(yuv, colorFormat);
                }
                // 释放大小
                mCodec.releaseOutputBuffer(outputIndex, false);
                outputBuffer.clear();
            }

            outputIndex = mCodec.dequeueOutputBuffer(bufferInfo, DEFAULT_TIMEOUT_US);
        }


    }
}
