/*
 * Keeps an in-memory cache of cloud notice records, grouped by numeric type, that mirrors the
 * records of the current CloudStore, and tells registered listeners which type changed. Push
 * messages are mapped from their type string to that number, written to the store first and only
 * then added to the cache; removals delete from both. init builds the instance from CloudConfig's
 * store, so CloudConfig.initialize must run first, and CloudUser.save calls reload whenever the
 * signed-in user's store changes. Listener iteration and registration lock on the listener list;
 * the record map itself is not locked.
 */
package com.car.control.cloud;

import android.annotation.SuppressLint;

import com.car.cloud.CloudRecord;
import com.car.cloud.CloudStore;
import com.car.cloud.PushMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NoticeManager {

    /**
     * Null until init runs; getInstance does not create it.
     */
    private static NoticeManager instance;

    //record type => records (1 = alarm, 2 = text, 3 = forum, 4 = system)
    @SuppressLint("UseSparseArrays")
    private Map<Integer, List<CloudRecord>> recordsByType = new HashMap<>();

    private List<NoticeListener> listeners = new ArrayList<>();

    /**
     * With no signed-in store the map starts as an empty HashMap; otherwise the store's map
     * replaces it.
     */
    private NoticeManager() {
        CloudStore store = CloudConfig.getStore();
        if (store != null) {
            recordsByType = store.getRecords();
        }
    }

    public static void init() {
        instance = new NoticeManager();
    }

    public static NoticeManager getInstance() {
        return instance;
    }

    /**
     * Fields are copied from the message, and forumId is copied only for forum messages.
     */
    public CloudRecord addRecord(PushMessage msg) {
        CloudRecord record = new CloudRecord();
        record.messageId = msg.messageId;
        record.key = msg.key;
        record.extra = msg.extra;
        record.content = msg.content;
        if (msg.type.equals("alarm")) {
            record.type = 1;
        } else if (msg.type.equals("text")) {
            record.type = 2;
        } else if (msg.type.equals("forum")) {
            record.type = 3;
            record.forumId = msg.forumId;
        } else if (msg.type.equals("system")) {
            record.type = 4;
        }

        CloudStore store = CloudConfig.getStore();
        long id = -1;
        if (store != null) {
            id = store.insertRecord(record);
        }
        // id stays -1 when there is no store, and the same value from insertRecord is treated as a
        // failure; then nothing is cached, no listener fires and null is returned. For a text
        // message inserted with id 12, the record gets id 12, is appended to the list for type 2,
        // and each listener gets only onText.
        if (id != -1) {
            record.id = id;
            List<CloudRecord> list = recordsByType.get(record.type);
            if (list == null) {
                list = new ArrayList<>();
                recordsByType.put(record.type, list);
            }
            list.add(record);
            synchronized (listeners) {
                for (NoticeListener listener : listeners) {
                    if (record.type == 1) {
                        listener.onAlarm();
                    } else if (record.type == 2) {
                        listener.onText();
                    } else if (record.type == 3) {
                        listener.onForum();
                    } else if (record.type == 4) {
                        listener.onSystem();
                    }
                }
            }
            return record;
        } else {
            return null;
        }
    }

    /**
     * The cached list is emptied before the store delete, and listeners get onSystem only if the
     * store reports deleted rows; with no store it returns 0 without touching the cache.
     */
    public int clearSystemRecords() {
        CloudStore store = CloudConfig.getStore();
        if (store == null) return 0;

        List<CloudRecord> records = recordsByType.get(4);
        if (records != null) records.clear();

        int count = store.deleteRecordsByType(4);
        if (count > 0) {
            synchronized (listeners) {
                for (NoticeListener listener : listeners) {
                    listener.onSystem();
                }
            }
        }
        return count;
    }

    /**
     * Returns true only when the store reports a deleted row; the cached record is still dropped
     * and listeners are notified when there is no store or the store deletes nothing.
     */
    public boolean removeRecord(PushMessage msg) {
        int type = 0;
        if (msg.type.equals("alarm")) {
            type = 1;
        } else if (msg.type.equals("text")) {
            type = 2;
        } else if (msg.type.equals("forum")) {
            type = 3;
        } else if (msg.type.equals("system")) {
            type = 4;
        }

        boolean removed = false;
        List<CloudRecord> records = recordsByType.get(type);
        if (records != null) {
            for (CloudRecord r : records) {
                if (r.messageId == msg.messageId) {
                    records.remove(r);
                    CloudStore store = CloudConfig.getStore();
                    int count = 0;
                    if (store != null) {
                        count = store.deleteRecord(r);
                    }
                    synchronized (listeners) {
                        for (NoticeListener listener : listeners) {
                            if (r.type == 1) {
                                listener.onAlarm();
                            } else if (r.type == 2) {
                                listener.onText();
                            } else if (r.type == 3) {
                                listener.onForum();
                            } else if (r.type == 4) {
                                listener.onSystem();
                            }
                        }
                    }
                    if (count > 0) {
                        removed = true;
                    }

                    // The break right after records.remove is required, because continuing the
                    // enhanced for loop over the modified list could throw
                    // ConcurrentModificationException.
                    break;
                }
            }
        }
        return removed;
    }

    /**
     * Fires all four callbacks on every listener; reload uses this after replacing the whole map.
     */
    public void refreshAll() {
        synchronized (listeners) {
            for (NoticeListener listener : listeners) {
                listener.onAlarm();
                listener.onText();
                listener.onForum();
                listener.onSystem();
            }
        }
    }

    /**
     * Checks only the cache, not the store, matching by message id within the message's type.
     */
    public boolean hasRecord(PushMessage msg) {
        int type = 0;
        if (msg.type.equals("alarm")) {
            type = 1;
        } else if (msg.type.equals("text")) {
            type = 2;
        } else if (msg.type.equals("forum")) {
            type = 3;
        } else if (msg.type.equals("system")) {
            type = 4;
        }

        List<CloudRecord> records = recordsByType.get(type);
        if (records != null) {
            for (CloudRecord r : records) {
                if (r.messageId == msg.messageId) {
                    return true;
                }
            }
        }
        return false;
    }

    public void removeListener(NoticeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Returns the live map rather than a copy, so callers see later additions and removals.
     */
    public Map<Integer, List<CloudRecord>> getRecordsByType() {
        return recordsByType;
    }

    //removes alarm and text records whose key matches
    public int removeByKey(String key) {
        CloudStore store = CloudConfig.getStore();
        if (store == null) return 0;

        int removed = 0;
        int[] types = {
                1,
                2
        };
        for (int type : types) {
            List<CloudRecord> records = recordsByType.get(type);
            if (records == null) continue;

            Iterator<CloudRecord> iter = records.iterator();
            while (iter.hasNext()) {
                CloudRecord record = iter.next();
                if (record.key.equals(key)) {
                    removed++;
                    iter.remove();
                    store.deleteRecord(record);
                }
            }
        }

        if (removed > 0) {
            synchronized (listeners) {
                for (NoticeListener listener : listeners) {
                    listener.onAlarm();
                    listener.onText();
                }
            }
        }
        return removed;
    }

    /**
     * Same pattern as removeByKey, applied to type 3 and matching forumId; only onForum fires.
     */
    public int removeForumRecords(long forumId) {
        CloudStore store = CloudConfig.getStore();
        if (store == null) return 0;

        int removed = 0;
        List<CloudRecord> records = recordsByType.get(3);
        if (records != null) {
            Iterator<CloudRecord> iter = records.iterator();
            while (iter.hasNext()) {
                CloudRecord r = iter.next();
                if (r.forumId == forumId) {
                    removed++;
                    iter.remove();
                    store.deleteRecord(r);
                }
            }
        }
        if (removed > 0) {
            synchronized (listeners) {
                for (NoticeListener listener : listeners) {
                    listener.onForum();
                }
            }
        }
        return removed;
    }

    /**
     * Mirrors clearSystemRecords for forum records of type 3.
     */
    public int clearForumRecords() {
        CloudStore store = CloudConfig.getStore();
        if (store == null) return 0;

        List<CloudRecord> records = recordsByType.get(3);
        if (records != null) records.clear();

        int count = store.deleteRecordsByType(3);
        if (count > 0) {
            synchronized (listeners) {
                for (NoticeListener listener : listeners) {
                    listener.onForum();
                }
            }
        }
        return count;
    }


    /**
     * Searches only the cached list for the given type, so a type with no list returns false.
     */
    public boolean hasRecordWithKey(String key, int type) {
        List<CloudRecord> records = recordsByType.get(type);
        if (records != null) {
            for (CloudRecord r : records) {
                if (r.key.equals(key)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A new listener gets all four callbacks immediately, still under the lock, so it can show the
     * current state without waiting for a change.
     */
    public void addListener(NoticeListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
            listener.onAlarm();
            listener.onText();
            listener.onForum();
            listener.onSystem();
        }
    }

    /**
     * Clears the old map first, so with a null store, as after logout, the cache ends empty;
     * otherwise the map is replaced by that store's records, and every listener is then refreshed.
     */
    public void reload(CloudStore store) {
        recordsByType.clear();
        if (store != null) {
            recordsByType = store.getRecords();
        }
        refreshAll();
    }

    /**
     * A concrete class with empty callbacks, so a listener overrides only the types it cares
     * about.
     */
    public static class NoticeListener {

        public void onAlarm() {
        }

        public void onText() {
        }

        public void onForum() {
        }

        public void onSystem() {
        }

    }

}
