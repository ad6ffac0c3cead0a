// Replacement for DBFlow 4's FlowConfig (DBFlow is not served by any registry), for this build.
package com.raizlabs.android.dbflow.config;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The context and the databases that FlowManager.init opens. */
public final class FlowConfig {
    final Context context;
    final List<DatabaseDefinition> databases;

    FlowConfig(Builder builder) {
        context = builder.context.getApplicationContext() != null ? builder.context.getApplicationContext() : builder.context;
        databases = builder.databases;
    }

    public static final class Builder {
        private final Context context;
        private final List<DatabaseDefinition> databases = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addDatabase(DatabaseDefinition database) {
            databases.add(database);
            return this;
        }

        public FlowConfig build() {
            return new FlowConfig(this);
        }
    }
}
