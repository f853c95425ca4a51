/*
 * Static helpers with no state except the preferred frame size, which is held in public static
 * fields that stay set for the whole process until some caller resets them.
 */
package jkl.mno.pqr.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;

/**
 * Helpers shared by the decoders and the WebSocket connection.
 */
public class AppRTCUtils {
    /**
     * The preferred frame size. 0 while unset, and then the display size is used.
     */
    public static int screenWidth_DF = 0;
    public static int screenHeight_DF = 0;

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static void LogMsg(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static String getStackTrace(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * A buffer holding the bytes of data, from position 0.
     */
    public static ByteBuffer byteArray2byteBuffer(byte[] data) {
        // wrap shares data instead of copying it, so later changes to the array show through the
        // buffer.
        return ByteBuffer.wrap(data);
    }
}
