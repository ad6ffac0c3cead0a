// Replacement for DBFlow 4's BaseModel (DBFlow is not served by any registry), for this build.
package storage;

import com.raizlabs.android.dbflow.config.FlowManager;

import structure.ModelAdapter;

/** A row model that saves itself through its table's adapter. */
public class Persistable {

    @SuppressWarnings("unchecked")
    private ModelAdapter<Persistable> adapter() {
        return (ModelAdapter<Persistable>) FlowManager.getModelAdapter(getClass());
    }

    public boolean save() {
        return adapter().getModelSaver().save(this);
    }

    public boolean update() {
        ModelAdapter<Persistable> adapter = adapter();
        return adapter.getModelSaver().update(this, adapter.getDatabase());
    }

    public long insert() {
        ModelAdapter<Persistable> adapter = adapter();
        return adapter.getModelSaver().insert(this, adapter.getDatabase());
    }
}
