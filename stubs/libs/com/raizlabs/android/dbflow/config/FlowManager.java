// Replacement for DBFlow 4's FlowManager (DBFlow is not served by any registry), for this build.
package com.raizlabs.android.dbflow.config;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import structure.ModelAdapter;

/** Holds the registered databases and finds the adapter and database of a table class. */
public final class FlowManager {
    private static FlowConfig config;
    private static final Map<Class<?>, DatabaseDefinition> tables = new HashMap<>();

    private FlowManager() {
    }

    /** Registers the configured databases and opens them, so every table exists from the start. */
    public static synchronized void init(FlowConfig flowConfig) {
        if (config != null) {
            for (DatabaseDefinition database : config.databases) database.close();
        }
        tables.clear();
        config = flowConfig;
        for (DatabaseDefinition database : flowConfig.databases) {
            for (Class<?> table : database.getModelClasses()) tables.put(table, database);
            database.getWritableDatabase();
        }
    }

    public static Context getContext() {
        if (config == null) throw new IllegalStateException("FlowManager.init was not called");
        return config.context;
    }

    public static synchronized DatabaseDefinition getDatabaseForTable(Class<?> table) {
        DatabaseDefinition database = tables.get(table);
        if (database == null) throw new IllegalArgumentException("No table registered for " + table.getName());
        return database;
    }

    public static <T> ModelAdapter<T> getModelAdapter(Class<T> table) {
        return getDatabaseForTable(table).getModelAdapter(table);
    }
}
