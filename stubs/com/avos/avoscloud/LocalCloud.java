// Stand-in for the LeanCloud cloud (not reachable here) behind the stand-in of its Android SDK in this
// package: data classes, users and sessions, files, installations, push and SMS codes, kept in memory
// and in one JSON file in the app's files folder.
package com.avos.avoscloud;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The cloud's data: class name -> objectId -> row. Rows hold values in LeanCloud's REST form
 * (pointers {"__type":"Pointer","className","objectId"}, dates {"__type":"Date","iso"}, files
 * {"__type":"File","objectId","name","url"}, objectId/createdAt/updatedAt at top level). The disk
 * file and the seed file have the same form: {"data": {"ClassName": [row, ...]}, "state": {...}};
 * a seed file's file values may carry "base64" content instead of a url.
 */
public final class LocalCloud {
    static final String TAG = "LeanCloud";
    static final String DATA_EXTRA = "com.avos.avoscloud.Data";
    static final String NOTIFICATION_DATA_EXTRA = "com.avoscloud.Data";
    private static final List<String> META = Arrays.asList("__type", "__fetched", "className", "objectId", "createdAt", "updatedAt");
    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static Map<String, Map<String, Map<String, Object>>> classes = new LinkedHashMap<>();
    private static Map<String, Object> state = new LinkedHashMap<>();
    private static File dir;
    private static ExecutorService executor;

    private LocalCloud() {
    }

    /**
     * Replaces all state (objects, current user, installation) with what the app's disk file holds,
     * or with the seed file named by the system property leancloud.seed when there is no disk file.
     */
    static void open(Context context) {
        synchronized (LOCK) {
            classes = new LinkedHashMap<>();
            state = new LinkedHashMap<>();
            dir = context == null ? null : new File(context.getFilesDir(), "leancloud");
            File f = dir == null ? null : new File(dir, "store.json");
            // All objects come from this device's own file and never from a shared server, so no
            // two installations see each other's data in this stub, unlike the LeanCloud cloud,
            // which serves one data set to every client of the app.
            String seed = System.getProperty("leancloud.seed");
            try {
                if (f != null && f.exists()) {
                    JSONObject root = JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), Feature.OrderedField);
                    importData(root.getJSONObject("data"), false);
                    if (root.get("state") != null) state.putAll(map(copy(root.get("state"))));
                } else if (seed != null && !seed.isEmpty()) {
                    File s = new File(seed);
                    JSONObject root = JSON.parseObject(new String(Files.readAllBytes(s.toPath()), StandardCharsets.UTF_8), Feature.OrderedField);
                    importData(root.getJSONObject("data"), true);
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read the LeanCloud data file", e);
            }
            if (state.get("installationId") == null) state.put("installationId", UUID.randomUUID().toString());
            persist();
        }
        AVUser.setCurrent(storedCurrentUser());
        AVInstallation.reset();
    }

    private static void importData(Map<String, Object> data, boolean seed) {
        if (data == null) return;
        String now = iso(new Date());
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Map<String, Map<String, Object>> table = table(e.getKey());
            for (Object o : (List<?>) e.getValue()) {
                Map<String, Object> row = map(copy(o));
                if (seed) row = map(materialize(row));
                if (row.get("objectId") == null) row.put("objectId", newId());
                Date c = date(row.get("createdAt"));
                row.put("createdAt", c == null ? now : iso(c));
                Date u = date(row.get("updatedAt"));
                row.put("updatedAt", u == null ? row.get("createdAt") : iso(u));
                table.put((String) row.get("objectId"), row);
            }
        }
    }

    /** Writes the base64 content of the seed's files into the files folder and gives them urls. */
    private static Object materialize(Object v) {
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<?>) v) l.add(materialize(o));
            return l;
        }
        if (!(v instanceof Map)) return v;
        Map<String, Object> m = map(v);
        if ("File".equals(m.get("__type")) && m.get("base64") != null) {
            String id = m.get("objectId") == null ? newId() : (String) m.get("objectId");
            String name = m.get("name") == null ? "file" : (String) m.get("name");
            File out = new File(filesDir(), id + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_"));
            try (FileOutputStream os = new FileOutputStream(out)) {
                os.write(Base64.decode((String) m.remove("base64"), Base64.DEFAULT));
            } catch (IOException e) {
                throw new IllegalStateException("cannot write seed file " + out, e);
            }
            m.put("objectId", id);
            m.put("name", name);
            m.put("url", "file://" + out.getAbsolutePath());
            Map<String, Object> row = new LinkedHashMap<>(m);
            row.remove("__type");
            row.put("size", out.length());
            table("_File").put(id, row);
            return m;
        }
        for (Map.Entry<String, Object> e : m.entrySet()) e.setValue(materialize(e.getValue()));
        return m;
    }

    private static void persist() {
        if (dir == null) return;
        Map<String, Object> data = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Map<String, Object>>> e : classes.entrySet())
            data.put(e.getKey(), new ArrayList<>(e.getValue().values()));
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("data", data);
        root.put("state", state);
        try {
            dir.mkdirs();
            File tmp = new File(dir, "store.json.tmp");
            Files.write(tmp.toPath(), json(root).getBytes(StandardCharsets.UTF_8));
            if (!tmp.renameTo(new File(dir, "store.json"))) throw new IOException("rename failed");
        } catch (IOException e) {
            Log.e(TAG, "cannot write the LeanCloud data file", e);
        }
    }

    static File filesDir() {
        File f = dir != null ? new File(dir, "files") : new File(System.getProperty("java.io.tmpdir"), "leancloud-files");
        f.mkdirs();
        return f;
    }

    private static Map<String, Map<String, Object>> table(String className) {
        Map<String, Map<String, Object>> t = classes.get(className);
        if (t == null) classes.put(className, t = new LinkedHashMap<>());
        return t;
    }

    /** Copies of all rows of a class. */
    static List<Map<String, Object>> rows(String className) {
        synchronized (LOCK) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> r : table(className).values()) out.add(map(copy(r)));
            return out;
        }
    }

    static Map<String, Object> row(String className, String objectId) {
        synchronized (LOCK) {
            Map<String, Object> r = objectId == null ? null : table(className).get(objectId);
            return r == null ? null : map(copy(r));
        }
    }

    private static Map<String, Object> findRow(String className, String key, Object value) {
        for (Map<String, Object> r : table(className).values()) if (value != null && value.equals(r.get(key))) return r;
        return null;
    }

    /** Creates or updates a row with the given encoded fields; returns a copy of the stored row. */
    private static Map<String, Object> write(String className, String objectId, Map<String, Object> fields, Collection<String> gone) throws AVException {
        // Rows are created, changed and deleted here with no ACL or class-permission check, unlike
        // the LeanCloud cloud, which applies an object's ACL and its class's permissions before a
        // write.
        synchronized (LOCK) {
            Map<String, Map<String, Object>> t = table(className);
            Map<String, Object> row = objectId == null ? null : t.get(objectId);
            if (row == null && objectId == null && "_Installation".equals(className))
                row = findRow(className, "installationId", fields.get("installationId"));
            if ("_User".equals(className)) {
                Map<String, Object> u = findRow(className, "username", fields.get("username"));
                if (u != null && u != row) throw new AVException(AVException.USERNAME_TAKEN, "Username has already been taken.");
                u = findRow(className, "mobilePhoneNumber", fields.get("mobilePhoneNumber"));
                if (u != null && u != row) throw new AVException(AVException.USER_MOBILE_PHONENUMBER_TAKEN, "Mobile phone number has already been taken.");
            }
            String now = iso(new Date());
            if (row == null) {
                row = new LinkedHashMap<>();
                row.put("objectId", objectId == null ? newId() : objectId);
                row.put("createdAt", now);
                t.put((String) row.get("objectId"), row);
            }
            for (String k : gone) row.remove(k);
            row.putAll(fields);
            row.put("updatedAt", now);
            persist();
            return map(copy(row));
        }
    }

    static void delete(String className, String objectId) {
        synchronized (LOCK) {
            table(className).remove(objectId);
            persist();
        }
    }

    static Object state(String key) {
        synchronized (LOCK) {
            return state.get(key);
        }
    }

    static void setState(String key, Object value) {
        synchronized (LOCK) {
            state.put(key, value);
            persist();
        }
    }

    // ---- objects ----

    static AVObject newInstance(String className) {
        if ("_User".equals(className)) return new AVUser();
        if ("_Installation".equals(className)) return new AVInstallation();
        return new AVObject(className);
    }

    /** Saves the changed fields of o, first saving new or changed objects and files it points to. */
    static void save(AVObject o, boolean fetch) throws AVException {
        save(o, fetch, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
    }

    private static void save(AVObject o, boolean fetch, Set<Object> seen) throws AVException {
        if (!seen.add(o)) return;
        Map<String, Object> fields = new LinkedHashMap<>();
        List<String> gone;
        synchronized (o) {
            for (String k : o.dirty) fields.put(k, o.data.get(k));
            gone = new ArrayList<>(o.removed);
        }
        for (Object v : fields.values()) saveNested(v, seen);
        if (o.objectId != null && fields.isEmpty() && gone.isEmpty() && !fetch) return;
        Map<String, Object> enc = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : fields.entrySet()) enc.put(e.getKey(), encode(e.getValue(), false));
        Map<String, Object> row = write(o.className, o.objectId, enc, gone);
        AVObject stored = toObject(o.className, row);
        synchronized (o) {
            o.objectId = stored.objectId;
            o.createdAt = stored.createdAt;
            o.updatedAt = stored.updatedAt;
            o.dirty.removeAll(fields.keySet());
            o.removed.removeAll(gone);
            if (fetch) {
                for (Map.Entry<String, Object> e : stored.data.entrySet())
                    if (!o.data.containsKey(e.getKey())) o.data.put(e.getKey(), e.getValue());
                o.fetched = true;
            }
        }
    }

    private static void saveNested(Object v, Set<Object> seen) throws AVException {
        if (v instanceof AVObject) {
            AVObject c = (AVObject) v;
            boolean need;
            synchronized (c) {
                need = c.objectId == null || !c.dirty.isEmpty() || !c.removed.isEmpty();
            }
            if (need) save(c, false, seen);
        } else if (v instanceof AVFile) {
            ((AVFile) v).save();
        } else if (v instanceof Map) {
            for (Object e : ((Map<?, ?>) v).values()) saveNested(e, seen);
        } else if (v instanceof Collection) {
            for (Object e : (Collection<?>) v) saveNested(e, seen);
        }
    }

    static void saveFile(AVFile f, Map<String, Object> fields) throws AVException {
        write("_File", f.objectId, fields, Collections.<String>emptyList());
    }

    /** Replaces the pointers at path[i] of row (also inside lists) with the pointed rows, then goes on with path[i+1]. */
    static void include(Map<String, Object> row, String[] path, int i) {
        row.put(path[i], includeValue(row.get(path[i]), path, i));
    }

    private static Object includeValue(Object v, String[] path, int i) {
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object e : (List<?>) v) l.add(includeValue(e, path, i));
            return l;
        }
        if (!(v instanceof Map)) return v;
        Map<String, Object> m = map(v);
        Object type = m.get("__type");
        if ("Pointer".equals(type)) {
            Map<String, Object> r = row((String) m.get("className"), (String) m.get("objectId"));
            if (r == null) return v;
            r.put("__type", "Object");
            r.put("className", m.get("className"));
            m = r;
        } else if (!"Object".equals(type)) {
            return v;
        }
        if (i + 1 < path.length) include(m, path, i + 1);
        return m;
    }

    static AVObject toObject(String className, Map<String, Object> row) {
        AVObject o = newInstance(className);
        o.objectId = (String) row.get("objectId");
        o.createdAt = date(row.get("createdAt"));
        o.updatedAt = date(row.get("updatedAt"));
        o.fetched = !Boolean.FALSE.equals(row.get("__fetched"));
        boolean user = "_User".equals(className);
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String k = e.getKey();
            if (META.contains(k) || user && ("password".equals(k) || "sessionToken".equals(k))) continue;
            o.data.put(k, decode(e.getValue()));
        }
        return o;
    }

    /** A value as stored; with full, fetched objects are written whole ({"__type":"Object", ...}). */
    static Object encode(Object v, boolean full) {
        return encode(v, full, 0);
    }

    private static Object encode(Object v, boolean full, int depth) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Integer || v instanceof Long || v instanceof Double)
            return v;
        if (v instanceof AVObject) {
            AVObject o = (AVObject) v;
            Map<String, Object> m = new LinkedHashMap<>();
            synchronized (o) {
                boolean whole = full && depth < 16 && (depth == 0 || o.fetched);
                m.put("__type", whole ? "Object" : "Pointer");
                m.put("className", o.className);
                m.put("objectId", o.objectId);
                if (!whole) return m;
                if (o.createdAt != null) m.put("createdAt", iso(o.createdAt));
                if (o.updatedAt != null) m.put("updatedAt", iso(o.updatedAt));
                if (!o.fetched) m.put("__fetched", false);
                for (Map.Entry<String, Object> e : o.data.entrySet()) m.put(e.getKey(), encode(e.getValue(), true, depth + 1));
            }
            return m;
        }
        if (v instanceof AVFile) return ((AVFile) v).toMap();
        if (v instanceof Date) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("__type", "Date");
            m.put("iso", iso((Date) v));
            return m;
        }
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(String.valueOf(e.getKey()), encode(e.getValue(), full, depth + 1));
            return m;
        }
        if (v instanceof Collection || v instanceof Object[]) {
            List<Object> l = new ArrayList<>();
            for (Object e : v instanceof Collection ? (Collection<?>) v : Arrays.asList((Object[]) v)) l.add(encode(e, full, depth + 1));
            return l;
        }
        if (v instanceof org.json.JSONObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            org.json.JSONObject j = (org.json.JSONObject) v;
            for (Iterator<String> it = j.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, encode(j.opt(k), full, depth + 1));
            }
            return m;
        }
        if (v instanceof org.json.JSONArray) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < ((org.json.JSONArray) v).length(); i++) l.add(encode(((org.json.JSONArray) v).opt(i), full, depth + 1));
            return l;
        }
        if (v == org.json.JSONObject.NULL) return null;
        if (v instanceof BigDecimal || v instanceof Float) return ((Number) v).doubleValue();
        if (v instanceof Number) return ((Number) v).longValue() == ((Number) v).intValue() ? (Object) ((Number) v).intValue() : ((Number) v).longValue();
        return v.toString();
    }

    /** A stored value as the SDK gives it: Date, AVObject (AVUser for _User), AVFile, List, Map. */
    static Object decode(Object raw) {
        if (raw instanceof Map) {
            Map<String, Object> m = map(raw);
            Object type = m.get("__type");
            if ("Date".equals(type)) return date(m);
            if ("Pointer".equals(type)) {
                AVObject o = newInstance((String) m.get("className"));
                o.objectId = (String) m.get("objectId");
                o.fetched = false;
                return o;
            }
            if ("Object".equals(type)) return toObject((String) m.get("className"), m);
            if ("File".equals(type)) return AVFile.fromMap(m);
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : m.entrySet()) out.put(e.getKey(), decode(e.getValue()));
            return out;
        }
        if (raw instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object e : (List<?>) raw) l.add(decode(e));
            return l;
        }
        if (raw instanceof BigDecimal) return ((BigDecimal) raw).doubleValue();
        return raw;
    }

    /** A deep copy made of LinkedHashMap, ArrayList and plain values (fastjson's types included). */
    static Object copy(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(String.valueOf(e.getKey()), copy(e.getValue()));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object e : (List<?>) v) l.add(copy(e));
            return l;
        }
        if (v instanceof BigDecimal) return ((BigDecimal) v).doubleValue();
        return v;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object v) {
        return (Map<String, Object>) v;
    }

    static String json(Object v) {
        return JSON.toJSONString(v, SerializerFeature.DisableCircularReferenceDetect);
    }

    static String iso(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    static Date date(Object v) {
        if (v instanceof Date) return (Date) v;
        if (v instanceof Map) v = ((Map<?, ?>) v).get("iso");
        if (!(v instanceof String)) return null;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse((String) v);
        } catch (ParseException e) {
            return null;
        }
    }

    static String newId() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 24; i++) b.append("0123456789abcdef".charAt(RANDOM.nextInt(16)));
        return b.toString();
    }

    // ---- background work ----

    /** Runs work on a background thread and hands its result or error to callback on the main thread. */
    public static <T> void background(Callable<T> work, AVCallback<T> callback) {
        synchronized (LOCK) {
            if (executor == null) executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "leancloud-stand-in");
                t.setDaemon(true);
                return t;
            });
        }
        executor.execute(() -> {
            T result = null;
            AVException error = null;
            try {
                result = work.call();
            } catch (AVException e) {
                error = e;
            } catch (Exception e) {
                error = new AVException(e);
            }
            if (error != null) Log.w(TAG, "background call failed: " + error.getCode() + " " + error.getMessage());
            if (callback == null) return;
            final T r = result;
            final AVException err = error;
            onMain(() -> callback.internalDone(r, err));
        });
    }

    public static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // ---- users ----

    private static AVUser userOf(Map<String, Object> row) {
        AVUser u = (AVUser) toObject("_User", map(copy(row)));
        u.sessionToken = (String) row.get("sessionToken");
        return u;
    }

    private static AVUser storedCurrentUser() {
        synchronized (LOCK) {
            Map<String, Object> r = table("_User").get(state.get("currentUser"));
            return r == null ? null : userOf(r);
        }
    }

    static void setCurrentUserId(String objectId) {
        setState("currentUser", objectId);
    }

    static String newSessionToken() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 25; i++) b.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(RANDOM.nextInt(36)));
        return b.toString();
    }

    static AVUser logIn(String username, String password) throws AVException {
        synchronized (LOCK) {
            Map<String, Object> r = findRow("_User", "username", username);
            if (r == null) throw new AVException(AVException.USER_DOESNOT_EXIST, "Could not find user.");
            if (password == null || !password.equals(r.get("password")))
                throw new AVException(AVException.USERNAME_PASSWORD_MISMATCH, "The username and password mismatch.");
            if (r.get("sessionToken") == null) {
                r.put("sessionToken", newSessionToken());
                persist();
            }
            return userOf(r);
        }
    }

    /**
     * The cloud's password change (REST PUT /1.1/users/{objectId}/updatePassword): the session token
     * must be the user's and the old password must match. Returns objectId and updatedAt.
     */
    public static Map<String, Object> updatePassword(String objectId, String sessionToken, String oldPassword, String newPassword) throws AVException {
        synchronized (LOCK) {
            Map<String, Object> r = objectId == null ? null : table("_User").get(objectId);
            if (r == null) throw new AVException(AVException.USER_DOESNOT_EXIST, "Could not find user.");
            if (sessionToken == null || !sessionToken.equals(r.get("sessionToken")))
                throw new AVException(AVException.SESSION_MISSING, "The user cannot be altered by a client without the session.");
            if (oldPassword == null || !oldPassword.equals(r.get("password")))
                throw new AVException(AVException.USERNAME_PASSWORD_MISMATCH, "The username and password mismatch.");
            if (newPassword == null || newPassword.isEmpty())
                throw new AVException(AVException.PASSWORD_MISSING, "Password is missing or empty.");
            r.put("password", newPassword);
            r.put("updatedAt", iso(new Date()));
            persist();
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("objectId", objectId);
            out.put("updatedAt", r.get("updatedAt"));
            return out;
        }
    }

    /** The application id and key given to AVOSCloud.initialize, which REST callers must send. */
    public static boolean isApp(String appId, String appKey) {
        return AVOSCloud.applicationId == null || AVOSCloud.applicationId.equals(appId) && String.valueOf(AVOSCloud.clientKey).equals(appKey);
    }

    static void checkUserWithPhone(String phone) throws AVException {
        synchronized (LOCK) {
            if (phone == null || findRow("_User", "mobilePhoneNumber", phone) == null)
                throw new AVException(AVException.USER_WITH_MOBILEPHONE_NOT_FOUND, "Could not find user with the mobile phone number.");
        }
    }

    /** Sets a new password for the user whose phone got the given SMS code. */
    static void resetPasswordBySmsCode(String code, String newPassword) throws AVException {
        synchronized (LOCK) {
            Map<String, Object> codes = smsCodes();
            String phone = null;
            for (Map.Entry<String, Object> e : codes.entrySet()) if (e.getValue().equals(code)) phone = e.getKey();
            Map<String, Object> r = phone == null ? null : findRow("_User", "mobilePhoneNumber", phone);
            if (r == null) throw new AVException(AVException.INVALID_SMS_CODE, "Invalid SMS code.");
            if (newPassword == null || newPassword.isEmpty()) throw new AVException(AVException.PASSWORD_MISSING, "Password is missing or empty.");
            codes.remove(phone);
            r.put("password", newPassword);
            r.put("updatedAt", iso(new Date()));
            persist();
        }
    }

    // ---- SMS ----

    private static Map<String, Object> smsCodes() {
        if (!(state.get("smsCodes") instanceof Map)) state.put("smsCodes", new LinkedHashMap<String, Object>());
        return map(state.get("smsCodes"));
    }

    /** Makes a random six-digit code for the phone and writes it to the log, where the user reads it. */
    static String sendSmsCode(String phone, String template) throws AVException {
        if (phone == null || !phone.matches("\\+?\\d{5,15}")) throw new AVException(AVException.INVALID_PHONE_NUMBER, "Invalid mobile phone number.");
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        synchronized (LOCK) {
            smsCodes().put(phone, code);
            persist();
        }
        // The code only goes to the log and to standard output in this stub, and no message
        // reaches the phone, unlike the LeanCloud cloud, which sends the code to the number as a
        // text message.
        String line = "SMS to " + phone + (template == null ? "" : " (" + template + ")") + ": code " + code;
        Log.i("LeanCloudSMS", line);
        System.out.println("[LeanCloud SMS] " + line);
        return code;
    }

    static void verifySmsCode(String code, String phone) throws AVException {
        synchronized (LOCK) {
            Map<String, Object> codes = smsCodes();
            if (code == null || phone == null || !code.equals(codes.get(phone)))
                throw new AVException(AVException.INVALID_SMS_CODE, "Invalid SMS code.");
            codes.remove(phone);
            persist();
        }
    }

    // ---- installations and push ----

    static AVInstallation currentInstallation() {
        String id;
        synchronized (LOCK) {
            id = (String) state.get("installationId");
            if (id == null) state.put("installationId", id = UUID.randomUUID().toString());
            Map<String, Object> r = findRow("_Installation", "installationId", id);
            if (r != null) return (AVInstallation) toObject("_Installation", map(copy(r)));
        }
        AVInstallation i = new AVInstallation();
        i.put("installationId", id);
        i.put("deviceType", "android");
        return i;
    }

    /**
     * Sends a push: finds the installations that the query (and channels) match, records it as a
     * _Notification and returns the data's JSON when this device is among them, else null.
     */
    static String push(AVQuery<? extends AVObject> query, Collection<String> channels, Map<String, Object> data, boolean toAndroid) throws AVException {
        AVQuery<? extends AVObject> q = query != null ? query : new AVQuery<AVInstallation>("_Installation");
        if (channels != null) q.whereContainedIn("channels", channels);
        List<? extends AVObject> targets = q.find();
        String json = json(encode(data, false));
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("channels", channels != null ? new ArrayList<Object>(channels) : q.valuesOf("channels"));
        record.put("data", encode(data, false));
        record.put("devices", targets.size());
        record.put("status", "done");
        write("_Notification", null, record, Collections.<String>emptyList());
        String mine = (String) state("installationId");
        // Only this device can receive the push in this stub, since the JSON comes back only when
        // its own installation is among the targets, unlike the LeanCloud cloud, which delivers to
        // every matched installation.
        for (AVObject t : targets) if (toAndroid && mine != null && mine.equals(t.getString("installationId"))) return json;
        return null;
    }

    /**
     * Delivers a push on this device: data with an "action" becomes a broadcast with that action and
     * the JSON in com.avos.avoscloud.Data; other data a notification that opens the default push
     * activity with the JSON in com.avoscloud.Data.
     */
    static void deliver(String json) {
        Context ctx = AVOSCloud.applicationContext;
        if (ctx == null) return;
        JSONObject data = JSON.parseObject(json);
        String action = data.getString("action");
        if (action != null && !action.isEmpty()) {
            Intent i = new Intent(action);
            i.setPackage(ctx.getPackageName());
            i.putExtra(DATA_EXTRA, json);
            ctx.sendBroadcast(i);
            return;
        }
        String activity = (String) state("pushActivity");
        Intent open = activity != null ? new Intent().setClassName(ctx, activity) : ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (open == null) open = new Intent();
        open.putExtra(NOTIFICATION_DATA_EXTRA, json);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int id = RANDOM.nextInt(Integer.MAX_VALUE);
        PendingIntent pi = PendingIntent.getActivity(ctx, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel("leancloud_push", "Push", NotificationManager.IMPORTANCE_DEFAULT));
            b = new Notification.Builder(ctx, "leancloud_push");
        } else {
            b = new Notification.Builder(ctx);
        }
        String title = data.getString("title");
        int icon = ctx.getApplicationInfo().icon;
        b.setContentTitle(title != null ? title : String.valueOf(ctx.getApplicationInfo().loadLabel(ctx.getPackageManager())))
                .setContentText(data.getString("alert"))
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setContentIntent(pi)
                .setAutoCancel(true);
        nm.notify(id, b.build());
    }
}
