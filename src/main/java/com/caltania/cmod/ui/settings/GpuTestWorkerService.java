/*
 * Runs GPU tests off the main thread for bound clients and reports results over a Messenger.
 * Incoming CHECK or RUN messages carry an "id" and a "driver" name in their Bundle and must have a
 * replyTo. The service replies STARTED, queues the test on a single worker thread, and sends the
 * resulting string back as FINISHED with that id. A RUN benchmark also gets a PreviewReporter,
 * which saves each accepted frame as a PNG in the cache directory and sends its path as PREVIEW.
 * Once a client unbinds, the whole process is killed 2.5 seconds later unless a bind arrives
 * first.
 */
package com.caltania.cmod.ui.settings;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.caltania.cmod.core.GPUInformation;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GpuTestWorkerService extends Service {
    /**
     * CHECK and RUN are request codes; STARTED, FINISHED and PREVIEW are reply codes, and every
     * reply carries the request's "id".
     */
    public static final int CHECK = 1;
    public static final int RUN = 2;
    public static final int STARTED = 100;
    public static final int FINISHED = 101;
    public static final int PREVIEW = 102;

    /**
     * With a single thread, queued tests run one at a time, in the order their requests arrived.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kills the whole process rather than just stopping the service; it is only scheduled from
     * onUnbind.
     */
    private final Runnable endIdleProcess = () -> android.os.Process.killProcess(android.os.Process.myPid());
    private final Messenger incoming = new Messenger(new Handler(Looper.getMainLooper(), message -> {
        // Returning true marks the message as handled, so any other code is dropped silently.
        if (message.what != CHECK && message.what != RUN) return true;
        // A missing id becomes -1 and is still echoed back in every reply.
        int id = message.getData().getInt("id", -1);
        String driver = message.getData().getString("driver", "");
        boolean transferTest = message.what == CHECK;
        Messenger client = message.replyTo;
        // Without replyTo there is nowhere to send results, so no test is queued.
        if (client == null) return true;
        try {
            Message started = Message.obtain(null, STARTED);
            started.arg1 = android.os.Process.myPid();
            Bundle data = new Bundle();
            data.putInt("id", id);
            started.setData(data);
            client.send(started);
        } catch (RemoteException ignored) {
            // If STARTED cannot be delivered, the test is never queued.
            return true;
        }
        executor.execute(() -> {
            String answer;
            try {
                // The driver is checked first, so an invalid name yields an ERROR answer without
                // calling GPUInformation; answers use a tab after the ERROR tag.
                answer = !validDriver(driver) ? "ERROR\tDriver is not installed or metadata is missing" : transferTest ? GPUInformation.runGpuTransferTest(driver, getApplicationContext(), true)
                    : GPUInformation.runGpuCubeBenchmark(driver, getApplicationContext(), new PreviewReporter(this, id, client));
            } catch (Throwable error) {
                // Catching Throwable turns Errors as well as exceptions into an ERROR answer, with
                // fixed text when there is no message.
                answer = "ERROR\t" + (error.getMessage() != null ? error.getMessage() : "Vulkan test unavailable");
            }
            try {
                Message finished = Message.obtain(null, FINISHED);
                Bundle data = new Bundle();
                data.putInt("id", id);
                data.putString("answer", answer);
                finished.setData(data);
                // A send failure here is ignored and the answer is lost.
                client.send(finished);
            } catch (RemoteException ignored) {
            }
        });
        return true;
    }));

    /**
     * Accepts "System" as is; any other name must be a single path component naming a direct child
     * of files/contents/adrenotools that contains a regular meta.json file.
     */
    private boolean validDriver(String driver) {
        // Comparing against the literal avoids a NullPointerException, so a null driver falls
        // through to the next check.
        if ("System".equals(driver)) return true;
        if (driver == null || driver.isEmpty() || driver.equals(".") || driver.equals("..") || driver.indexOf('/') >= 0 || driver.indexOf('\\') >= 0) return false;
        try {
            File root = new File(getFilesDir(), "contents/adrenotools").getCanonicalFile();
            File directory = new File(root, driver).getCanonicalFile();
            // Canonical paths resolve "..", and also any symlink, so "foo" passes only if it still
            // resolves to root/foo and not to a location outside root.
            return root.equals(directory.getParentFile()) && new File(directory, "meta.json").isFile();
        } catch (Exception e) {
            return false;
        }
    }

    private boolean bound;

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        // A bind cancels any pending kill that an earlier unbind scheduled.
        mainHandler.removeCallbacks(endIdleProcess);
        return incoming.getBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
        mainHandler.removeCallbacks(endIdleProcess);
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        mainHandler.removeCallbacks(endIdleProcess);
        // Reposting after removal leaves at most one kill pending, due 2500 ms after the latest
        // unbind.
        mainHandler.postDelayed(endIdleProcess, 2500);
        // Returning true asks the system to call onRebind for later binds, and that callback also
        // cancels the kill.
        return true;
    }

    @Override
    public void onDestroy() {
        mainHandler.removeCallbacks(endIdleProcess);
        // shutdownNow interrupts a running test and discards queued ones, so their FINISHED
        // replies may never be sent.
        executor.shutdownNow();
        super.onDestroy();
    }

    public static final class PreviewReporter {
        private final Service service;
        private final int id;
        private final Messenger client;

        public PreviewReporter(Service service, int id, Messenger client) {
            this.service = service;
            this.id = id;
            this.client = client;
        }

        public void onCubeFrame(byte[] rgba, int width, int height) {
            // Each side must lie in 256..1024 and the buffer must hold exactly 4 bytes per pixel,
            // so 512x512 needs 1,048,576 bytes. Because the size checks come first, the product is
            // at most 4,194,304 and cannot overflow.
            if (width < 256 || width > 1024 || height < 256 || height > 1024
                || rgba == null || rgba.length != width * height * 4) return;
            Bitmap bitmap = null;
            File temporary = null;
            try {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));
                // The file name depends only on the id, so each new frame replaces the previous
                // one for the same request.
                File output = new File(service.getCacheDir(), "gpu_cube_" + id + ".png");
                // The PNG is written to a temporary file and then renamed, so the path sent to the
                // client never points at a half-written image.
                temporary = new File(service.getCacheDir(), "gpu_cube_" + id + ".tmp");
                try (FileOutputStream stream = new FileOutputStream(temporary)) {
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 85, stream)) return;
                }
                if (!temporary.renameTo(output)) return;
                Message message = Message.obtain(null, PREVIEW);
                Bundle data = new Bundle();
                data.putInt("id", id);
                data.putString("path", output.getAbsolutePath());
                message.setData(data);
                client.send(message);
            } catch (Exception error) {
                // Preview frames are best-effort; failures are ignored
            } finally {
                if (bitmap != null) bitmap.recycle();
                // After a successful rename the temporary file no longer exists, so this deletes
                // only what a failed attempt left behind.
                if (temporary != null && temporary.exists()) temporary.delete();
            }
        }
    }
}
