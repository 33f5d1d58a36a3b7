/*
 * Answers GPU queries without a GPU. The transfer test writes a 256×256×4-byte pattern into a
 * direct ByteBuffer and reads it back, and compares the two only when verify is set, answering
 * READY or ERROR as tab-separated text. The benchmark draws 24 frames of a rotating cube per mode
 * on one shared bitmap with drawCube. It reports each mode's median and 95th-percentile times,
 * then hands the reporter that bitmap's last frame.
 */
package com.caltania.cmod.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;

import com.caltania.cmod.ui.settings.GpuTestWorkerService;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

/**
 * Stand-in for the native Vulkan GPU query and test library. This host has no GPU, so the
 * renderer is the CPU canvas: the transfer test copies and checks a buffer, and the benchmark
 * draws a spinning cube with android.graphics, timing every frame.
 */
public final class GPUInformation {
    private static final int SIDE = 256;
    private static final int FRAMES = 24;

    private GPUInformation() {}

    public static String getRenderer(String driver, Context context) {
        return "CPU canvas (" + Build.HARDWARE + ")";
    }

    /** Copies a buffer the size of one frame and checks it arrived whole. */
    public static String runGpuTransferTest(String driver, Context context, boolean verify) {
        byte[] source = new byte[SIDE * SIDE * 4];
        for (int i = 0; i < source.length; i++) source[i] = (byte) i;
        ByteBuffer target = ByteBuffer.allocateDirect(source.length);
        target.put(source).flip();
        byte[] back = new byte[source.length];
        target.get(back);
        if (verify && !Arrays.equals(source, back)) return "ERROR\tTransfer check failed";
        return "READY\t" + driver + "\t" + getRenderer(driver, context);
    }

    /** Three tests (edges only, filled faces, both); answers SUITE3 with median and p95 frame times. */
    public static String runGpuCubeBenchmark(String driver, Context context, GpuTestWorkerService.PreviewReporter reporter) {
        Bitmap bitmap = Bitmap.createBitmap(SIDE, SIDE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        StringBuilder answer = new StringBuilder("SUITE3");
        for (int test = 0; test < 3; test++) {
            double[] times = new double[FRAMES];
            for (int frame = 0; frame < FRAMES; frame++) {
                long start = System.nanoTime();
                drawCube(canvas, frame * 0.15, test != 0, test != 1);
                times[frame] = Math.max((System.nanoTime() - start) / 1e6, 0.001);
            }
            Arrays.sort(times);
            answer.append(String.format(Locale.US, "\t%.3f\t%.3f", times[FRAMES / 2], times[(int) Math.ceil(FRAMES * 0.95) - 1]));
        }
        ByteBuffer pixels = ByteBuffer.allocate(SIDE * SIDE * 4);
        bitmap.copyPixelsToBuffer(pixels);
        if (reporter != null) reporter.onCubeFrame(pixels.array(), SIDE, SIDE);
        bitmap.recycle();
        return answer.append('\t').append(FRAMES).append("\t3\t").append(driver).toString();
    }

    private static void drawCube(Canvas canvas, double angle, boolean faces, boolean edges) {
        canvas.drawColor(Color.BLACK);
        double[][] points = new double[8][2];
        for (int i = 0; i < 8; i++) {
            double x = (i & 1) == 0 ? -1 : 1, y = (i & 2) == 0 ? -1 : 1, z = (i & 4) == 0 ? -1 : 1;
            double rx = x * Math.cos(angle) - z * Math.sin(angle), rz = x * Math.sin(angle) + z * Math.cos(angle);
            double ry = y * Math.cos(angle * 0.7) - rz * Math.sin(angle * 0.7);
            points[i][0] = SIDE / 2.0 + rx * SIDE / 4.0;
            points[i][1] = SIDE / 2.0 + ry * SIDE / 4.0;
        }
        int[][] quads = {{0, 1, 3, 2}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 3, 7, 5}};
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int q = 0; q < quads.length; q++) {
            Path path = new Path();
            path.moveTo((float) points[quads[q][0]][0], (float) points[quads[q][0]][1]);
            for (int k = 1; k < 4; k++) path.lineTo((float) points[quads[q][k]][0], (float) points[quads[q][k]][1]);
            path.close();
            if (faces) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(90, 60 + q * 30, 120, 255 - q * 30));
                canvas.drawPath(path, paint);
            }
            if (edges) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.WHITE);
                canvas.drawPath(path, paint);
            }
        }
    }
}
