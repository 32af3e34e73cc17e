// Stand-in for the vendor face SDK (com.vdt.face_recognition.sdk), which no registry serves.
// Written from this app's calls: the templates of the enrolled faces with their uuids, searched by
// the MATCHER_MODULE block.
package com.vdt.face_recognition.sdk;

import java.util.ArrayList;
import java.util.List;

public final class DynamicTemplateIndex {
    private final long capacity;
    private final List<ContextTemplate> templates = new ArrayList<>();
    private final List<String> uuids = new ArrayList<>();
    private boolean disposed;

    DynamicTemplateIndex(long capacity) {
        this.capacity = capacity;
    }

    public void addContextTemplate(ContextTemplate template, String uuid) {
        check();
        if (template == null || uuid == null) throw new SDKException("template and uuid are required");
        if (templates.size() >= capacity) throw new SDKException("template index is full (" + capacity + ")");
        templates.add(template);
        uuids.add(uuid);
    }

    public void dispose() {
        disposed = true;
        templates.clear();
        uuids.clear();
    }

    /** The position of the template nearest to the query (highest score), or -1 when empty. */
    int nearest(ContextTemplate query) {
        check();
        int best = -1;
        double bestScore = -1;
        for (int i = 0; i < templates.size(); i++) {
            double score = query.score(templates.get(i));
            if (score > bestScore) {
                bestScore = score;
                best = i;
            }
        }
        return best;
    }

    ContextTemplate template(int i) {
        return templates.get(i);
    }

    String uuid(int i) {
        return uuids.get(i);
    }

    private void check() {
        if (disposed) throw new SDKException("template index disposed");
    }
}
