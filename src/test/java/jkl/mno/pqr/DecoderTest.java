/*
 * Exercises the three decoders and checks what reaches a CapturerObserver or a frame callback: the
 * start event, the frame sizes, the counters iCount and startTime, and whether release() ends the
 * helper's thread. setUp builds a fresh SurfaceTextureHelper for each test. The observer turns
 * every callback into a string in one queue, so a test reads events in the order they must arrive.
 * Frame sizes depend on the static preferred size in AppRTCUtils, which a test may set and which
 * tearDown puts back to 0.
 */
package jkl.mno.pqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaCodecInfo;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jkl.mno.pqr.util.AppRTCUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;

/**
 * The decoders under Robolectric, whose display is 320x470. As a display pipeline would, the test
 * calls forceFrame() after decoding; the frame then reaches the observer at the texture size.
 */
@RunWith(RobolectricTestRunner.class)
public class DecoderTest {
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e};
    private static final byte[] IDR = {0, 0, 0, 1, 0x65, (byte) 0x88, 0, 1};

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final CapturerObserver observer = new CapturerObserver() {
        public void onCapturerStarted(boolean success) {
            events.add("started " + success);
        }

        public void onCapturerStopped() {
            events.add("stopped");
        }

        public void onFrameCaptured(VideoFrame frame) {
            events.add(frame.getBuffer().getWidth() + "x" + frame.getBuffer().getHeight());
        }
    };
    private Activity activity;
    private SurfaceTextureHelper helper;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper = SurfaceTextureHelper.create("DecoderTest", null);
    }

    @After
    public void tearDown() {
        // The preferred size is static and outlives a test, so it is cleared here; tests that
        // expect the full 320x470 frame need both fields at 0.
        AppRTCUtils.screenWidth_DF = 0;
        AppRTCUtils.screenHeight_DF = 0;
    }

    private String nextFrame() throws InterruptedException {
        helper.forceFrame();
        // poll gives null after 5 s with no frame, so a missing frame fails the following
        // assertEquals instead of hanging the test.
        return events.poll(5, TimeUnit.SECONDS);
    }

    private void assertHelperDisposed() throws InterruptedException {
        // Joining the looper thread behind the helper shows that release() disposed of it; a
        // thread still alive after 5 s fails the check.
        Thread thread = helper.getHandler().getLooper().getThread();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void encodeDecodeRendersIntoTheTextureAndTheObserverGetsTheFrames() throws Exception {
        EncodeDecode decoder = new EncodeDecode(ByteBuffer.wrap(SPS), activity, observer, helper);
        // The decoder's first answer is the output format, so the first buffer is rendered by
        // the second call.
        decoder.decode(ByteBuffer.wrap(IDR), 1000);
        assertEquals(0, decoder.decode(ByteBuffer.wrap(IDR), 2000, 1000));
        assertEquals(1000, decoder.startTime);
        assertEquals(1, decoder.iCount);
        // Polled without waiting, so the start event must already be queued when the decode calls
        // return.
        assertEquals("started true", events.poll());
        assertEquals("320x470", nextFrame());

        // With a negative timestamp the test expects decode to return 0, leave iCount at 1 and
        // read nothing, so all eight bytes stay remaining.
        ByteBuffer late = ByteBuffer.wrap(IDR);
        assertEquals(0, decoder.decode(late, -1));
        assertEquals(1, decoder.iCount);
        assertEquals(IDR.length, late.remaining());

        decoder.release();
        assertHelperDisposed();
    }

    @Test
    public void getFrameSizeFitsThePreferredSizeIntoTheDisplay() {
        AppRTCUtils.screenWidth_DF = 1080;
        AppRTCUtils.screenHeight_DF = 1920;
        // Fitting 1080x1920 into 320x470: the ratios are 320/1080 ≈ 0.296 and 470/1920 ≈ 0.245,
        // and the smaller one gives 1080×470/1920 = 264.375, expected as 264 by 470.
        assertEquals(new Size(264, 470), EncodeDecode.getFrameSize(activity));
        AppRTCUtils.screenWidth_DF = 640;
        AppRTCUtils.screenHeight_DF = 200;
        // For 640x200 the width ratio 320/640 = 0.5 is the smaller, giving 320x100.
        assertEquals(new Size(320, 100), EncodeDecode.getFrameSize(activity));
        AppRTCUtils.screenHeight_DF = 0;
        // With the height back at 0 the test expects the display size itself, even though the
        // width is still 640.
        assertEquals(new Size(320, 470), EncodeDecode.getFrameSize(activity));
    }

    @Test
    public void changeSPSTurnsTheTextureToThePortraitDisplayAndInitCodec2KeepsDecoding() throws Exception {
        AppRTCUtils.screenWidth_DF = 1920;
        AppRTCUtils.screenHeight_DF = 1080;
        EncodeDecode decoder = new EncodeDecode(ByteBuffer.wrap(SPS), activity, observer, helper);
        assertEquals("started true", events.poll());
        // 1920x1080 fits the 320-wide display at a ratio of 1/6, giving 320x180; this frame is
        // forced before any decode.
        assertEquals("320x180", nextFrame());
        decoder.changeSPS(ByteBuffer.wrap(SPS));
        decoder.decode(ByteBuffer.wrap(IDR), 1000);
        // After changeSPS and one decode, the test expects the width and height swapped, 180x320,
        // the portrait form of the display.
        assertEquals("180x320", nextFrame());

        decoder.initCodec2(ByteBuffer.wrap(SPS));
        decoder.decode(ByteBuffer.wrap(IDR), 2000);
        decoder.decode(ByteBuffer.wrap(IDR), 3000);
        // After initCodec2, the two decodes leave iCount at 1, the same count that two decodes
        // gave after construction in the first test.
        assertEquals(1, decoder.iCount);
        decoder.release();
    }

    @Test
    public void isSPSWantsAStartCodeAndTheSPSHeader() {
        EncodeDecode decoder = new EncodeDecode(ByteBuffer.wrap(SPS), activity, observer, helper);
        assertTrue(decoder.isSPS(ByteBuffer.wrap(SPS)));
        // A three-byte start code also passes, while the four-byte array after it fails where this
        // five-byte one passes, so the check needs the byte after 0x67.
        assertTrue(decoder.isSPS(ByteBuffer.wrap(new byte[] {0, 0, 1, 0x67, 0x42})));
        assertFalse(decoder.isSPS(ByteBuffer.wrap(IDR)));
        assertFalse(decoder.isSPS(ByteBuffer.wrap(new byte[] {0, 0, 1, 0x67})));
        decoder.release();
    }

    @Test
    public void encodeDecode2HandsEveryFrameToTheCallback() {
        List<String> frames = new ArrayList<>();
        EncodeDecode2 decoder = new EncodeDecode2(SPS, activity,
                (data, colorFormat) -> frames.add(Arrays.toString(data) + " " + colorFormat));
        for (int i = 0; i < 3; i++) {
            decoder.decode(IDR, i * 1000L);
        }
        decoder.release();
        // Each of the three callbacks is expected to carry the input bytes unchanged, with the
        // flexible YUV 4:2:0 colour format.
        String frame = Arrays.toString(IDR) + " " + MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
        assertEquals(Collections.nCopies(3, frame), frames);
    }

    @Test
    public void encodeDecode3HandsFramesToTheObserverAndReleaseDisposesTheHelper() throws Exception {
        // The last argument is null; a single decode before the forced frame is enough for the
        // test to expect the start event and a full-display frame.
        EncodeDecode3 decoder = new EncodeDecode3(SPS, activity, observer, helper, null);
        decoder.decode(IDR, 1000);
        assertEquals("started true", events.poll());
        assertEquals("320x470", nextFrame());
        decoder.release();
        assertHelperDisposed();
    }
}
