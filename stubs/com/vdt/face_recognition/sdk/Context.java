// Stand-in for the vendor face SDK (com.vdt.face_recognition.sdk), which no registry serves.
// Written from this app's calls: a tree of named and indexed values (the blocks' settings, the
// detected "objects", the matcher's "queries"/"results"). get(key) makes a missing child so that it
// can be set; reading a value that was never set throws SDKException.
package com.vdt.face_recognition.sdk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Context {
    public enum Format { FORMAT_RGB }

    private final Context root;
    private Object value;
    private boolean disposed;
    /** The picture of a context made by createContextFromFrame (root only). */
    Frame frame;

    Context() {
        this.root = this;
    }

    private Context(Context root) {
        this.root = root;
    }

    public Context get(String key) {
        check();
        if (value == null) value = new LinkedHashMap<String, Context>();
        if (!(value instanceof Map)) throw new SDKException("not an object: " + key);
        @SuppressWarnings("unchecked")
        Map<String, Context> map = (Map<String, Context>) value;
        Context child = map.get(key);
        if (child == null) {
            child = new Context(root);
            map.put(key, child);
        }
        return child;
    }

    public Context get(int index) {
        check();
        if (!(value instanceof List)) throw new SDKException("not an array");
        List<?> list = (List<?>) value;
        if (index < 0 || index >= list.size()) throw new SDKException("index " + index + " out of " + list.size());
        return (Context) list.get(index);
    }

    public long size() {
        check();
        if (value == null) return 0;
        if (value instanceof List) return ((List<?>) value).size();
        if (value instanceof Map) return ((Map<?, ?>) value).size();
        throw new SDKException("not an array or object");
    }

    public String getString() {
        return read(String.class);
    }

    public double getDouble() {
        check();
        if (value instanceof Long) return (Long) value;
        return read(Double.class);
    }

    public long getLong() {
        return read(Long.class);
    }

    public ContextTemplate getContextTemplate() {
        return read(ContextTemplate.class);
    }

    public void setString(String v) {
        set(v);
    }

    public void setLong(long v) {
        set(v);
    }

    public void setBool(boolean v) {
        set(v);
    }

    public void setContextTemplate(ContextTemplate v) {
        set(v);
    }

    public void setDynamicTemplateIndex(DynamicTemplateIndex v) {
        set(v);
    }

    public boolean isDisposed() {
        return root.disposed;
    }

    public void dispose() {
        root.disposed = true;
        root.value = null;
        root.frame = null;
    }

    // ---- used by the blocks ----

    /** Makes this context an empty array and returns it. */
    List<Context> newArray() {
        check();
        List<Context> list = new ArrayList<>();
        value = list;
        return list;
    }

    Context newChild() {
        return new Context(root);
    }

    void setDouble(double v) {
        set(v);
    }

    /** True when the child key holds a value (get(key) alone makes an empty child). */
    boolean has(String key) {
        Object child = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        return child != null && ((Context) child).value != null;
    }

    Object raw() {
        check();
        return value;
    }

    Frame frame() {
        check();
        if (root.frame == null) throw new SDKException("the context holds no frame");
        return root.frame;
    }

    private void set(Object v) {
        check();
        value = v;
    }

    private <T> T read(Class<T> type) {
        check();
        if (!type.isInstance(value)) {
            throw new SDKException("no " + type.getSimpleName() + " value here" + (value == null ? "" : " (holds " + value.getClass().getSimpleName() + ")"));
        }
        return type.cast(value);
    }

    private void check() {
        if (root.disposed) throw new SDKException("context disposed");
    }
}
