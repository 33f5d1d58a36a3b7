package com.caltania.cmod.core;

import java.util.LinkedHashMap;

/**
 * Environment variables for the programs a container starts, in the order they were put.
 */
public class EnvVars {
    private final LinkedHashMap<String, String> vars = new LinkedHashMap<>();

    public void put(String name, Object value) {
        vars.put(name, String.valueOf(value));
    }
}
