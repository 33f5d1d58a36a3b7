package com.caltania.cmod.container;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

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

    public Container getContainerById(int id) {
        for (Container container : containers) {
            if (container.id == id) return container;
        }
        return null;
    }
}
