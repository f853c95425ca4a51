/*
 * Decodes an H.264 stream with a hardware MediaCodec and turns it into a WebRTC video source. The
 * codec renders into a Surface built on the SurfaceTextureHelper's texture, and the helper
 * delivers each rendered frame to onFrame, which passes it to the CapturerObserver. The
 * constructor creates the surface and starts listening, then initCodec sizes and configures the
 * codec, optionally with codec-specific data, and reports the capturer as started. decode feeds
 * one input buffer and renders at most one output per call. changeSPS and initCodec2 reconfigure
 * the running codec, and release frees the codec first and then the surface.
 */
package jkl.mno.pqr;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Surface;

import java.nio.ByteBuffer;

import jkl.mno.pqr.util.AppRTCUtils;

import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class EncodeDecode implements VideoSink {
    private final String TAG = "EncodeDecode";
    /**
     * Each dequeue call in decode waits up to this many microseconds, so one decode call can block
     * for about 10 ms on input and again on output.
     */
    private final long DEFAULT_TIMEOUT_US = 10000;
    private final String MIME_TYPE = "video/avc";   // H.264 Advanced Video
    private MediaCodec mCodec;     // 硬解码器
    private MediaCodec.BufferInfo bufferInfo;

    private Surface surface;
    private SurfaceTextureHelper surfaceTextureHelper;

    private CapturerObserver capturerObserver;

    /**
     * Decode size set by initCodec or initCodec2; createMediaFormat reads these fields, so they
     * must be set before any configure call.
     */
    private int VIDEO_WIDTH;
    private int VIDEO_HEIGHT;

    protected Context context;

    /**
     * The surface wraps the helper's texture before initCodec needs it for configure, and
     * listening starts before the codec can render its first frame.
     */
    public EncodeDecode(ByteBuffer byte_buffer, Context context, CapturerObserver capturerObserver, SurfaceTextureHelper surfaceTextureHelper) {
        this.capturerObserver = capturerObserver;
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.context = context;
        this.surface = new Surface(this.surfaceTextureHelper.getSurfaceTexture());

        this.surfaceTextureHelper.startListening(this);
        initCodec(byte_buffer);
    }

    /**
     * Reads five bytes from the current position and matches a 4-byte start code (0,0,0,1) or a
     * 3-byte one (0,0,1) followed by 0x67. rewind() puts the position back at zero rather than
     * where it started. Fewer than five remaining bytes return false.
     */
    public boolean isSPS(ByteBuffer buffer) {
        if (buffer.remaining() < 5) return false;
        byte[] data = {buffer.get(), buffer.get(), buffer.get(),
                buffer.get(), buffer.get()};
        buffer.rewind();
        if (data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 1 && data[4] == 0x67) {
            return true;
        }
        if (data[0] == 0 && data[1] == 0 && data[2] == 1 && data[3] == 0x67) {
            return true;
        }
        return false;
    }

    /**
     * Same start-code check as isSPS but for 0x65; decode turns a true result into
     * BUFFER_FLAG_KEY_FRAME.
     */
    private boolean isIFrame(ByteBuffer buffer) {
        if (buffer.remaining() < 5) return false;
        byte[] data = {buffer.get(), buffer.get(), buffer.get(),
                buffer.get(), buffer.get()};
        buffer.rewind();
        if (data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 1 && data[4] == 0x65) {
            return true;
        }
        if (data[0] == 0 && data[1] == 0 && data[2] == 1 && data[3] == 0x65) {
            return true;
        }
        return false;
    }

    /**
     * With both preferred sizes set, it keeps their aspect ratio while fitting the display.
     * Example: preferred 1080x2400 on a 720x1600 display clamps the height to 1600 and the width
     * to round(1080*1600/2400)=720. If either preferred value is zero, the full display size is
     * used.
     */
    public static Size getFrameSize(Context context) {
        DisplayMetrics DM = AppRTCUtils.getDisplayMetrics(context);
        int VIDEO_WIDTH;
        int VIDEO_HEIGHT;
        if (AppRTCUtils.screenWidth_DF != 0 && AppRTCUtils.screenHeight_DF != 0) {
            VIDEO_WIDTH = AppRTCUtils.screenWidth_DF;
            VIDEO_HEIGHT = AppRTCUtils.screenHeight_DF;
            if (VIDEO_HEIGHT > DM.heightPixels) {
                VIDEO_HEIGHT = DM.heightPixels;
                VIDEO_WIDTH = Math.round((float)AppRTCUtils.screenWidth_DF * DM.heightPixels / AppRTCUtils.screenHeight_DF);
            }
            // The height is rescaled before the width is overwritten because the formula needs the
            // old width. Example: 1920x1080 on a 1080-wide display gives height
            // round(1080*1080/1920)=608, then width 1080.
            if (VIDEO_WIDTH > DM.widthPixels) {
                VIDEO_HEIGHT = Math.round((float)VIDEO_HEIGHT * DM.widthPixels / VIDEO_WIDTH);
                VIDEO_WIDTH = DM.widthPixels;
            }
        } else {
            VIDEO_WIDTH = DM.widthPixels;
            VIDEO_HEIGHT = DM.heightPixels;
        }

        return new Size(VIDEO_WIDTH, VIDEO_HEIGHT);
    }

    /**
     * A creation failure is only logged, and the method carries on with mCodec unset.
     */
    private void initCodec(ByteBuffer CSD) {
        Size frameSize = getFrameSize(this.context);
        VIDEO_WIDTH = frameSize.getWidth();
        VIDEO_HEIGHT = frameSize.getHeight();
        try {
            //硬解码器
            mCodec = MediaCodec.createDecoderByType(MIME_TYPE);
        } catch (Exception e) {
            AppRTCUtils.LogMsg(TAG, AppRTCUtils.getStackTrace(e));
            e.printStackTrace();
        }

        // 用来标记解码或者编码过程状态
        bufferInfo = new MediaCodec.BufferInfo();
        MediaFormat mediaFormat = createMediaFormat();
        // The buffer is set as csd-0 only when it starts with the pattern isSPS matches. Otherwise
        // the format carries no codec-specific data.
        if (isSPS(CSD)) {
            //配置SPS信息
            mediaFormat.setByteBuffer("csd-0", CSD);
        }
        // The texture is sized to the decode size before the codec is bound to the surface that
        // wraps it.
        this.surfaceTextureHelper.setTextureSize(VIDEO_WIDTH, VIDEO_HEIGHT);
        mCodec.configure(mediaFormat, this.surface, null, 0);
        mCodec.start();
        this.capturerObserver.onCapturerStarted(true);
    }

    /**
     * Picks the texture orientation from the display: the long side becomes the height in portrait
     * and the width in landscape. For example, 720x1600 on a landscape display gives a 1600x720
     * texture. VIDEO_WIDTH and VIDEO_HEIGHT are not changed here, so the new format still uses
     * them.
     */
    public void changeSPS(ByteBuffer CSD) {
        DisplayMetrics DM = AppRTCUtils.getDisplayMetrics(this.context);
        int height;
        int width;
        if (DM.heightPixels > DM.widthPixels) {
            // 竖屏，长边作为高
            height = Math.max(VIDEO_HEIGHT, VIDEO_WIDTH);
            width = Math.min(VIDEO_HEIGHT, VIDEO_WIDTH);
        } else {
            width = Math.max(VIDEO_HEIGHT, VIDEO_WIDTH);
            height = Math.min(VIDEO_HEIGHT, VIDEO_WIDTH);
        }

        this.surfaceTextureHelper.setTextureSize(width, height);
        // MediaCodec can only be configured again after stop; the CSD is applied without the isSPS
        // check.
        mCodec.stop();
        MediaFormat mediaFormat = createMediaFormat();
        mediaFormat.setByteBuffer("csd-0", CSD);
        mCodec.configure(mediaFormat, this.surface, null, 0);
        mCodec.start();
    }

    /**
     * Recomputes the size with the same rules as getFrameSize, then replaces the codec with a new
     * instance. It does not resize the texture or notify the observer.
     */
    public void initCodec2(ByteBuffer CSD) {
        DisplayMetrics DM = AppRTCUtils.getDisplayMetrics(this.context);
        if (AppRTCUtils.screenWidth_DF != 0 && AppRTCUtils.screenHeight_DF != 0) {
            VIDEO_WIDTH = AppRTCUtils.screenWidth_DF;
            VIDEO_HEIGHT = AppRTCUtils.screenHeight_DF;
            if (VIDEO_HEIGHT > DM.heightPixels) {
                VIDEO_HEIGHT = DM.heightPixels;
                VIDEO_WIDTH = Math.round((float)AppRTCUtils.screenWidth_DF * DM.heightPixels / AppRTCUtils.screenHeight_DF);
            }
            if (VIDEO_WIDTH > DM.widthPixels) {
                VIDEO_HEIGHT = Math.round((float)VIDEO_HEIGHT * DM.widthPixels / VIDEO_WIDTH);
                VIDEO_WIDTH = DM.widthPixels;
            }
        } else {
            VIDEO_WIDTH = DM.widthPixels;
            VIDEO_HEIGHT = DM.heightPixels;
        }

        mCodec.stop();
        mCodec.release();
        mCodec = null;
        try {
            //硬解码器
            mCodec = MediaCodec.createDecoderByType(MIME_TYPE);
        } catch (Exception e) {
            AppRTCUtils.LogMsg(TAG, AppRTCUtils.getStackTrace(e));
            e.printStackTrace();
        }

        MediaFormat mediaFormat = createMediaFormat();
        if (isSPS(CSD)) {
            //配置SPS信息
            mediaFormat.setByteBuffer("csd-0", CSD);
        }
        mCodec.configure(mediaFormat, this.surface, null, 0);
        mCodec.start();
    }

    private MediaFormat createMediaFormat () {
        return MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
    }

    /**
     * Setting mCodec to null makes repeated calls do nothing; a failure in stop or release is
     * logged, not thrown.
     */
    public void releaseCodec() {
        try {
            if (mCodec != null) {
                mCodec.stop();
                mCodec.release();
                mCodec = null;
            }
        } catch (Exception e) {
            AppRTCUtils.LogMsg(TAG, AppRTCUtils.getStackTrace(e));
            e.printStackTrace();
        }
    }

    private void releaseSurface() {
        try {
            surface.release();
            if (surfaceTextureHelper != null) {
                // 是否进行中
                if (surfaceTextureHelper.getHandler().getLooper().getThread().isAlive()) {
                    surfaceTextureHelper.stopListening();
                    surfaceTextureHelper.dispose();
                }
                surfaceTextureHelper = null;
            }
        } catch (Exception e) {
            AppRTCUtils.LogMsg(TAG, AppRTCUtils.getStackTrace(e));
            e.printStackTrace();
        }
    }

    public void release () {
        try {
            releaseCodec();
            releaseSurface();
        } catch (Exception e) {
            AppRTCUtils.LogMsg(TAG, AppRTCUtils.getStackTrace(e));
            e.printStackTrace();
        }
    }

    long startTime = 0;

    /**
     * Records startTime in the field and then runs the two-argument decode.
     */
    public int decode(ByteBuffer dataBuffer, long curTime, long startTime) {
        this.startTime = startTime;
        return decode(dataBuffer, curTime);
    }

    /**
     * Number of output buffers released for rendering.
     */
    int iCount = 0;
    /**
     * Returns -1 only when dequeuing input throws an exception whose string form is exactly that
     * class name; every other path returns 0. A negative curTime drops the data without touching
     * the codec. Any other dequeue exception leaves inputIndex at -1, so the method skips input
     * and still tries to drain output.
     */
    public int decode(ByteBuffer dataBuffer, long curTime) {
        if (curTime < 0)
            return 0;

        boolean isIFrame = isIFrame(dataBuffer);

        int inputIndex = -1;
        try {
            inputIndex = mCodec.dequeueInputBuffer(DEFAULT_TIMEOUT_US);
        } catch (Exception e) {
            if (e.toString().equals("java.lang.IllegalStateException")) {
                return -1;
            }
        }

        if (inputIndex >= 0) {
            ByteBuffer inputBuffer = mCodec.getInputBuffer(inputIndex);
            if (inputBuffer != null) {
                // The length is taken before put, because put advances dataBuffer's position to
                // its limit and leaves remaining() at zero.
                int iLen = dataBuffer.remaining();
                inputBuffer.clear();
                inputBuffer.put(dataBuffer);
                try {
                    mCodec.queueInputBuffer(inputIndex, 0, iLen, curTime, isIFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                } catch (Exception e) {
                    AppRTCUtils.LogMsg(TAG, "decode : " + AppRTCUtils.getStackTrace(e));
                    return 0;
                }
            } else {
                AppRTCUtils.LogMsg(TAG, "inputBuffer = null");
            }
        } else {
            AppRTCUtils.LogMsg(TAG, "inputBufferIndex = " + inputIndex);
        }

        // ---- 解码输出 ----
        int outputIndex = mCodec.dequeueOutputBuffer(bufferInfo, DEFAULT_TIMEOUT_US);
        if (outputIndex >= 0) {
            iCount++;
            // Passing true renders the frame into the surface, which makes the helper call
            // onFrame.
            mCodec.releaseOutputBuffer(outputIndex, true);
        }

        return 0;
    }

    /**
     * Receives each frame the helper produces from the decoder's surface and forwards it to the
     * capturer observer unchanged.
     */
    @Override
    public void onFrame(VideoFrame videoFrame) {
        this.capturerObserver.onFrameCaptured(videoFrame);
    }
}
