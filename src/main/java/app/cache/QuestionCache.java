/*
 * Holds the current list of question items in memory, plus a map of their ActionMeta records keyed
 * by uid that is loaded when first needed. getItem and saveItem load that map from ActionMetaDao
 * on first use. saveItem keeps memory and database in step, merging and updating an existing
 * record or inserting a new one.
 */
package app.cache;

import app.data.ActionMeta;
import app.data.QuestionItem;

import app.model.Tab;

import data.ActionMetaDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** In-memory cache of pending questions and their stored metadata. */
public class QuestionCache {

    private static QuestionCache instance = null;
    private List<QuestionItem> itemList;
    private HashMap<String, ActionMeta> itemsById;

    private QuestionCache() { }

    public static synchronized QuestionCache getInstance() {

        if (instance == null) {
            instance = new QuestionCache();

            instance.itemList = new ArrayList<>();
        }

        return instance;
    }

    private HashMap<String, ActionMeta> loadItemsById(Tab dest) {

        // Loads only once, so the dest argument matters only on that first call.
        if (itemsById == null) {
            itemsById = new HashMap<>();

            List<ActionMeta> list = ActionMetaDao.selectByScope(dest);
            if (list != null) {
                for (ActionMeta item : list)
                    itemsById.put(item.uid, item);
            }
        }

        return itemsById;
    }

    public ActionMeta getItem(String id) {

        loadItemsById(Tab.Question);

        ActionMeta item = itemsById.get(id);

        // A missing id yields a fresh ActionMeta that is not stored.
        return (item == null) ? new ActionMeta() : item;
    }

    public List<QuestionItem> getItems() { return itemList; }

    /**
     * Removes only the first item with that id. ListenerHub is then signalled whenever the list is
     * empty, even if nothing was removed.
     */
    public void removeItem(String id) {

        for(int i = 0; i < itemList.size(); i++) {
            if (itemList.get(i).id.equals(id)) {
                itemList.remove(i);
                break;
            }
        }

        if (itemList.size() == 0)
            ListenerHub.resourceRun();
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes made through either
     * reference are shared.
     */
    public void setItems(List<QuestionItem> questions) { itemList = questions; }

    public void saveItem(ActionMeta meta) {

        loadItemsById(Tab.Question);

        if (itemsById.containsKey(meta.uid)) {
            itemsById.get(meta.uid).merge(meta);
            itemsById.get(meta.uid).update();
        } else {
            itemsById.put(meta.uid, meta);
            meta.insert();
        }
    }
}
