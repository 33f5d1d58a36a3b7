package com.caltania.cmod.xenvironment;

import java.util.ArrayList;

/** The running environment of a container: its image fs and its components, started in order. */
public class XEnvironment {
    private final ImageFs imageFs;
    private final ArrayList<EnvironmentComponent> components = new ArrayList<>();

    public XEnvironment(ImageFs imageFs) {
        this.imageFs = imageFs;
    }

    public ImageFs getImageFs() {
        return imageFs;
    }

    public void addComponent(EnvironmentComponent component) {
        component.environment = this;
        components.add(component);
    }

    public void startEnvironmentComponents() {
        for (EnvironmentComponent component : components) component.start();
    }

    /** Stops in reverse order of starting. */
    public void stopEnvironmentComponents() {
        for (int i = components.size() - 1; i >= 0; i--) components.get(i).stop();
    }
}
