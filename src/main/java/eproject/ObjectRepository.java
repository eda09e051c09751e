/*
 * Process-wide cache of keyed objects held in static maps, with every method synchronized on the
 * class. put records keys in insertion order and, once that list reaches ObjectRepository.MaxSize
 * from Sys.config, drops the oldest entries before adding the new one. The group methods keep a
 * nested map under a group name in the same repository, alongside the plain entries.
 */
package eproject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ObjectRepository {
    private static HashMap repository = new HashMap();

    /**
     * Keys in insertion order, oldest first. Only put appends here, so group maps are never picked
     * for eviction.
     */
    private static ArrayList cashList = new ArrayList();
    private static ObjectRepository instance = new ObjectRepository();

    private ObjectRepository() {
        instance = this;
    }

    public static ObjectRepository getInstance() {
        return instance;
    }

    public static synchronized void put(String key, Object obj) {
        // evict the oldest entries once the configured maximum is reached
        if (cashList.size() >= Sys.config.getInt("ObjectRepository.MaxSize")) {
            // E.g. MaxSize 100 and RemoveRate 0.2 give 20 removals; the int cast truncates, so a
            // product below one removes nothing.
            int delCnt = (int) (Sys.config.getInt("ObjectRepository.MaxSize") * Sys.config.getFloat(
                    "ObjectRepository.RemoveRate"));
            for (int i = 0; i < delCnt; i++) {
                try {
                    // remove(0) takes the oldest key; an exception here, such as from an empty
                    // list, is logged and the loop goes on.
                    repository.remove(cashList.remove(0));
                } catch (Exception e) {
                    e.printStackTrace();
                    Sys.err.print(e.getMessage());
                }
            }
        }
        repository.put(key, obj);
        // A key put again replaces the value but is appended again, so it holds two slots in the
        // eviction order.
        cashList.add(key);
    }

    public static synchronized Object get(String key) {
        return repository.get(key);
    }

    public static synchronized Object remove(String key) {
        // Only the first occurrence of the key is dropped from the eviction order.
        for (int i = 0; i < cashList.size(); i++) {
            if (key.equals(cashList.get(i))) {
                cashList.remove(i);
                break;
            }
        }
        return repository.remove(key);
    }

    public static synchronized Iterator getKeys() {
        // Iterates a copy of the key set, so the caller can walk it after the lock is released
        // without seeing later changes.
        return new ArrayList(repository.keySet()).iterator();
    }

    public static synchronized int size() {
        return repository.size();
    }

    public static synchronized void putGroupElement(String groupName, String key,
            Object obj) {
        // groupName must not name an entry stored by put with a non-HashMap value, or this cast
        // fails.
        HashMap group = (HashMap) repository.get(groupName);
        if (group == null) {
            group = new HashMap();
            repository.put(groupName, group);
        }
        group.put(key, obj);
    }

    public static synchronized Object getGroupElement(String groupName, String key) {
        HashMap group = (HashMap) repository.get(groupName);
        if (group == null) {
            return null;
        }
        return group.get(key);
    }

    public static synchronized Object removeGroupElement(String groupName,
            String key) {
        HashMap group = (HashMap) repository.get(groupName);
        if (group == null) {
            return null;
        }
        return group.remove(key);
    }

    public static synchronized HashMap getGroup(String groupName) {
        return (HashMap) repository.get(groupName);
    }
}
