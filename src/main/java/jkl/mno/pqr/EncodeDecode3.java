/*
 * Decodes H.264 data with a hardware MediaCodec that renders into a Surface built on a WebRTC
 * SurfaceTextureHelper texture. The helper delivers each rendered frame to onFrame, which forwards
 * it to the CapturerObserver. The constructor takes the size from the display metrics. initCodec
 * then sizes the texture, creates the surface, configures and starts the codec, reports the
 * capturer as started and begins listening. Each decode call queues one input buffer and renders
 * every ready output buffer. release stops the codec before freeing the surface and the helper.
 */
package jkl.mno.pqr;

import android.app.Activity;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.DisplayMetrics;
import android.view.Surface;

import java.nio.ByteBuffer;

import jkl.mno.pqr.util.AppRTCUtils;

import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class EncodeDecode3 implements VideoSink {
    private static final long DEFAULT_TIMEOUT_US = 10000L;
    private static final int DEFAULT_I_FRAME_INTERVAL = 10;
    private static final int REPEAT_FRAME_DELAY_US = 100_000;
    private static final int FRAME_RATE = 60;               // 60fps
    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video Coding
    private MediaCodec mCodec;     // 硬解码器
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Static, so the size is shared by all instances, and each constructor replaces it with the
     * display size.
     */
    private static int VIDEO_WIDTH = 640;
    private static int VIDEO_HEIGHT = 480;

    /**
     * Incremented for each frame the helper delivers to onFrame.
     */
    private int numCapturedFrames = 0;

    public interface OnDecoderCallback {
        void onFrame(byte[] data, int colorFormat);
        void onFrame(VideoFrame frame);
    }

    private OnDecoderCallback onDecodeCallback = null;

    private Surface surface;
    private SurfaceTextureHelper surfaceTextureHelper;
    private CapturerObserver capturerObserver;

    /**
     * The helper must be stored before initCodec, which uses it to size the texture and build the
     * surface.
     */
    public EncodeDecode3(byte[] byte_buffer, Activity activity, CapturerObserver capturerObserver, SurfaceTextureHelper surfaceTextureHelper,OnDecoderCallback onDecodeCallback) {
        this.onDecodeCallback = onDecodeCallback;

        this.capturerObserver = capturerObserver;
        this.surfaceTextureHelper = surfaceTextureHelper;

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
     * Creation failures are only printed, and the method goes on with mCodec unset.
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
        // The texture is sized before the surface is made from it and before the codec is bound to
        // that surface.
        this.surfaceTextureHelper.setTextureSize(VIDEO_WIDTH, VIDEO_HEIGHT);
        this.surface = new Surface(this.surfaceTextureHelper.getSurfaceTexture());
        mCodec.configure(mediaFormat, this.surface, null, 0);
        mCodec.start();
        this.capturerObserver.onCapturerStarted(true);

        // The sink is registered only after the codec has started, so frames rendered from then on
        // reach onFrame.
        this.surfaceTextureHelper.startListening(this);
    }

    private MediaFormat createMediaFormat () {
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
        // 颜色空间 从 MediaCodecInfo.CodecCapabilities 中选择
        // 表示使用的颜色格式 解码器支持的Color Format
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        return mediaFormat;
    }

    /**
     * Setting mCodec to null makes a second codec release do nothing.
     */
    public void release () {
        if (mCodec != null) {
            mCodec.stop();
            mCodec.release();
            mCodec = null;
        }
        // The decoder is released first, since it renders into this surface and helper's texture.
        surface.release();
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.stopListening();
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
    }

    /**
     * A negative curTime drops the data. If no input buffer frees within 10 ms, the input is
     * skipped but output is still drained.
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
        // Renders every ready output buffer, not just one. Each true release sends a frame through
        // the surface to the helper and then to onFrame.
        while (outputIndex >= 0) {
            // 渲染到surface上
            mCodec.releaseOutputBuffer(outputIndex, true);

            outputIndex = mCodec.dequeueOutputBuffer(bufferInfo, DEFAULT_TIMEOUT_US);
        }


    }

    @Override
    public void onFrame(VideoFrame videoFrame) {
        numCapturedFrames++;
        this.capturerObserver.onFrameCaptured(videoFrame);
    }
}
