// Stand-in for the LeanCloud Android SDK and its cloud (not served here): see LocalCloud.
package com.avos.avoscloud;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One object of a cloud class. Values are plain Java values, Date, AVObject (a pointer), AVFile,
 * List and Map. Only the fields put or removed since the last save are written by save().
 */
public class AVObject implements Parcelable {
    String className;
    String objectId;
    Date createdAt;
    Date updatedAt;
    /** false for a bare pointer (only class and objectId known), as the SDK gives without include. */
    boolean fetched = true;
    final Map<String, Object> data = new LinkedHashMap<>();
    final Set<String> dirty = new HashSet<>();
    final Set<String> removed = new HashSet<>();

    public AVObject() {
        this("AVObject");
    }

    public AVObject(String className) {
        this.className = className;
    }

    /** A pointer to an existing object: put fields and save to change only those. */
    public static AVObject createWithoutData(String className, String objectId) {
        AVObject o = LocalCloud.newInstance(className);
        o.objectId = objectId;
        o.fetched = false;
        return o;
    }

    public String getClassName() {
        return className;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public synchronized void put(String key, Object value) {
        if ("objectId".equals(key)) {
            objectId = value == null ? null : value.toString();
            return;
        }
        data.put(key, value);
        dirty.add(key);
        removed.remove(key);
    }

    public synchronized void remove(String key) {
        data.remove(key);
        dirty.remove(key);
        removed.add(key);
    }

    /** Adds value to the list held in key unless it is there already. */
    public synchronized void addUnique(String key, Object value) {
        List<Object> l = new ArrayList<>();
        Object old = data.get(key);
        if (old instanceof Collection) l.addAll((Collection<?>) old);
        if (!l.contains(value)) l.add(value);
        // The merged list is stored as a plain put, so save() writes the whole list, unlike the
        // LeanCloud SDK, which records an add-unique operation for the server to apply.
        put(key, l);
    }

    public synchronized Object get(String key) {
        if ("objectId".equals(key)) return objectId;
        if ("createdAt".equals(key)) return createdAt;
        if ("updatedAt".equals(key)) return updatedAt;
        return data.get(key);
    }

    public synchronized boolean has(String key) {
        return get(key) != null;
    }

    public boolean containsKey(String key) {
        return has(key);
    }

    public synchronized Set<String> keySet() {
        return new HashSet<>(data.keySet());
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v instanceof String ? (String) v : v.toString();
    }

    public int getInt(String key) {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        return v instanceof Boolean && (Boolean) v;
    }

    public Date getDate(String key) {
        Object v = get(key);
        return v instanceof Date ? (Date) v : null;
    }

    @SuppressWarnings("rawtypes")
    public List getList(String key) {
        Object v = get(key);
        return v instanceof List ? (List) v : null;
    }

    /** The list in key with its objects given as clazz (e.g. AVUser). */
    @SuppressWarnings("unchecked")
    public <T extends AVObject> List<T> getList(String key, Class<T> clazz) {
        List<?> l = getList(key);
        if (l == null) return null;
        List<T> out = new ArrayList<>();
        for (Object o : l) out.add(o instanceof AVObject ? as((AVObject) o, clazz) : (T) o);
        return out;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getMap(String key) {
        Object v = get(key);
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    @SuppressWarnings("unchecked")
    public <T extends AVObject> T getAVObject(String key) {
        Object v = get(key);
        return v instanceof AVObject ? (T) v : null;
    }

    public <T extends AVObject> T getAVObject(String key, Class<T> clazz) {
        AVObject o = getAVObject(key);
        return o == null ? null : as(o, clazz);
    }

    public AVFile getAVFile(String key) {
        Object v = get(key);
        return v instanceof AVFile ? (AVFile) v : null;
    }

    @SuppressWarnings("unchecked")
    static <T extends AVObject> T as(AVObject o, Class<T> clazz) {
        if (clazz.isInstance(o)) return (T) o;
        try {
            T t = clazz.newInstance();
            t.copyFrom(o);
            return t;
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot give " + o.className + " as " + clazz.getName(), e);
        }
    }

    synchronized void copyFrom(AVObject o) {
        className = o.className;
        objectId = o.objectId;
        createdAt = o.createdAt;
        updatedAt = o.updatedAt;
        fetched = o.fetched;
        data.clear();
        data.putAll(o.data);
        dirty.clear();
        dirty.addAll(o.dirty);
        removed.clear();
        removed.addAll(o.removed);
    }

    public void save() throws AVException {
        LocalCloud.save(this, false);
    }

    public void save(AVSaveOption option) throws AVException {
        LocalCloud.save(this, option != null && option.fetchWhenSave);
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(SaveCallback callback) {
        LocalCloud.background(() -> {
            save();
            return null;
        }, callback);
    }

    public void delete() throws AVException {
        if (objectId == null) throw new AVException(AVException.OBJECT_NOT_FOUND, "Object not found.");
        LocalCloud.delete(className, objectId);
    }

    @Override
    public String toString() {
        return className + LocalCloud.json(LocalCloud.encode(this, true));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        synchronized (this) {
            dest.writeString(LocalCloud.json(LocalCloud.encode(this, true)));
            dest.writeString(LocalCloud.json(new ArrayList<>(dirty)));
            dest.writeString(LocalCloud.json(new ArrayList<>(removed)));
        }
    }

    public static final Creator<AVObject> CREATOR = new Creator<AVObject>() {
        @Override
        public AVObject createFromParcel(Parcel in) {
            AVObject o = (AVObject) LocalCloud.decode(JSON.parseObject(in.readString()));
            o.dirty.addAll(JSON.parseArray(in.readString(), String.class));
            o.removed.addAll(JSON.parseArray(in.readString(), String.class));
            return o;
        }

        @Override
        public AVObject[] newArray(int size) {
            return new AVObject[size];
        }
    };
}
