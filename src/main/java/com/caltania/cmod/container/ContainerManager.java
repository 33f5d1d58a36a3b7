package com.caltania.cmod.container;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.caltania.cmod.core.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The containers on disk: files/containers/&lt;id&gt;/, each with its container.json.
 */
public class ContainerManager {
    private final ArrayList<Container> containers = new ArrayList<>();
    private final File containersDir;

    public ContainerManager(Context context) {
        containersDir = new File(context.getFilesDir(), "containers");
        File[] dirs = containersDir.listFiles(File::isDirectory);
        if (dirs == null) return;
        for (File dir : dirs) {
            if (!dir.getName().matches("\\d+")) continue;
            Container container = new Container(Integer.parseInt(dir.getName()), dir);
            if (container.loadData()) containers.add(container);
        }
        containers.sort(Comparator.comparingInt(c -> c.id));
    }

    public ArrayList<Container> getContainers() {
        return containers;
    }

    /** Every container's shortcuts: the .desktop files of its desktop folder. */
    public ArrayList<Shortcut> loadShortcuts() {
        ArrayList<Shortcut> shortcuts = new ArrayList<>();
        for (Container container : containers) {
            File[] files = container.getDesktopDir().listFiles((dir, name) -> name.endsWith(".desktop"));
            if (files != null) for (File file : files) shortcuts.add(new Shortcut(container, file));
        }
        return shortcuts;
    }

    /** A new container folder with the next free id; its config is written by the caller. */
    public Container createContainer(String name) {
        int id = 1;
        for (Container container : containers) id = Math.max(id, container.id + 1);
        Container container = new Container(id, new File(containersDir, String.valueOf(id)));
        container.setName(name);
        containers.add(container);
        return container;
    }

    /** Copies the container's folder under the next id, named "<name> (copy)", then runs callback on the main thread. */
    public void duplicateContainerAsync(Container source, Runnable callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        Container copy = createContainer(source.getName() + " (copy)");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            if (FileUtils.copy(source.getRootDir(), copy.getRootDir()) && copy.loadData()) {
                copy.setName(source.getName() + " (copy)");
                copy.saveData();
            } else {
                handler.post(() -> containers.remove(copy));
                FileUtils.delete(copy.getRootDir());
            }
            handler.post(callback);
        });
        executor.shutdown();
    }

    /** Deletes the container's folder, then runs callback on the main thread. */
    public void removeContainerAsync(Container container, Runnable callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            boolean deleted = FileUtils.delete(container.getRootDir());
            handler.post(() -> {
                if (deleted) containers.remove(container);
                callback.run();
            });
        });
        executor.shutdown();
    }

    public Container getContainerById(int id) {
        for (Container container : containers) {
            if (container.id == id) return container;
        }
        return null;
    }

    /** Deletes the container's folder on this thread; it stays listed if that fails. */
    public void removeContainer(Container container) {
        if (FileUtils.delete(container.getRootDir())) containers.remove(container);
    }
}
