// Stand-in for the vendor face SDK (com.vdt.face_recognition.sdk), which no registry serves.
// Written from this app's calls, one block per unit_type the app configures. Everything is computed
// from the picture's pixels:
//   FACE_DETECTOR            "objects": one face when the picture is not blank, "bbox" = the
//                            fractions [left, top, right, bottom] of the region that differs from
//                            the border colour (at least 1% of the pixels), none otherwise;
//   FACE_FITTER              "keypoints": the square face crop around the bbox ([top-left, bottom-right]);
//   FACE_TEMPLATE_EXTRACTOR  "face_template": {"template": the crop's grey levels on a 16x16 grid,
//                            mean removed and scaled to unit length, "uuid": a new id};
//   LIVENESS_ESTIMATOR       "liveness": {"value": "REAL" when the face region has texture (grey
//                            level deviation of 8 or more), else "FAKE"};
//   MATCHER_MODULE           "results": [{"index", "distance", "score", "uuid"}] of the template
//                            in "template_index" nearest to "queries" (score = cosine similarity,
//                            1 for the same picture); an empty index gives index -1 and score 0.
package com.vdt.face_recognition.sdk;

import java.util.List;
import java.util.UUID;

public final class ProcessingBlock {
    private static final int GRID = 16;
    private static final double TEXTURE = 8;

    private final String unitType;
    private boolean disposed;

    ProcessingBlock(String unitType) {
        switch (unitType) {
            case "FACE_DETECTOR":
            case "FACE_FITTER":
            case "FACE_TEMPLATE_EXTRACTOR":
            case "LIVENESS_ESTIMATOR":
            case "MATCHER_MODULE":
                break;
            default:
                throw new SDKException("unknown unit_type " + unitType);
        }
        this.unitType = unitType;
    }

    public void process(Context ctx) {
        if (disposed) throw new SDKException(unitType + " disposed");
        if (ctx == null) throw new SDKException("no context");
        switch (unitType) {
            case "FACE_DETECTOR": detect(ctx); break;
            case "FACE_FITTER": for (Context face : faces(ctx)) fit(face, ctx.frame()); break;
            case "FACE_TEMPLATE_EXTRACTOR": for (Context face : faces(ctx)) extract(face, ctx.frame()); break;
            case "LIVENESS_ESTIMATOR": for (Context face : faces(ctx)) liveness(face, ctx.frame()); break;
            default: match(ctx);
        }
    }

    public void dispose() {
        disposed = true;
    }

    private static void detect(Context ctx) {
        Frame f = ctx.frame();
        int[] background = f.background();
        int left = f.width, top = f.height, right = -1, bottom = -1;
        long count = 0;
        for (int y = 0; y < f.height; y++) {
            for (int x = 0; x < f.width; x++) {
                if (f.foreground(x, y, background)) {
                    count++;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        List<Context> objects = ctx.get("objects").newArray();
        if (count == 0 || count * 100 < (long) f.width * f.height) return;
        Context face = ctx.newChild();
        List<Context> bbox = face.get("bbox").newArray();
        double[] box = {left / (double) f.width, top / (double) f.height,
                (right + 1) / (double) f.width, (bottom + 1) / (double) f.height};
        for (double v : box) {
            Context c = ctx.newChild();
            c.setDouble(v);
            bbox.add(c);
        }
        objects.add(face);
    }

    private static void fit(Context face, Frame f) {
        int[] box = pixelBox(face, f);
        int side = Math.max(box[2] - box[0], box[3] - box[1]);
        int cx = (box[0] + box[2]) / 2, cy = (box[1] + box[3]) / 2;
        List<Context> points = face.get("keypoints").newArray();
        int[][] corners = {{cx - side / 2, cy - side / 2}, {cx - side / 2 + side, cy - side / 2 + side}};
        for (int[] corner : corners) {
            Context p = face.newChild();
            p.get("x").setLong(corner[0]);
            p.get("y").setLong(corner[1]);
            points.add(p);
        }
    }

    private static void extract(Context face, Frame f) {
        if (!face.has("keypoints")) throw new SDKException("the face is not fitted: run FACE_FITTER first");
        Context points = face.get("keypoints");
        int x0 = (int) points.get(0).get("x").getLong(), y0 = (int) points.get(0).get("y").getLong();
        int side = Math.max(1, (int) points.get(1).get("x").getLong() - x0);
        float[] v = new float[GRID * GRID];
        double mean = 0;
        for (int gy = 0; gy < GRID; gy++) {
            for (int gx = 0; gx < GRID; gx++) {
                int xa = x0 + gx * side / GRID, xb = Math.max(xa + 1, x0 + (gx + 1) * side / GRID);
                int ya = y0 + gy * side / GRID, yb = Math.max(ya + 1, y0 + (gy + 1) * side / GRID);
                long sum = 0;
                for (int y = ya; y < yb; y++) for (int x = xa; x < xb; x++) sum += f.grey(x, y);
                v[gy * GRID + gx] = sum / (float) ((xb - xa) * (yb - ya));
                mean += v[gy * GRID + gx];
            }
        }
        mean /= v.length;
        double norm = 0;
        for (int i = 0; i < v.length; i++) {
            v[i] -= (float) mean;
            norm += v[i] * v[i];
        }
        norm = Math.sqrt(norm);
        if (norm > 0) for (int i = 0; i < v.length; i++) v[i] /= (float) norm;
        Context template = face.get("face_template");
        template.get("template").setContextTemplate(new ContextTemplate(v));
        template.get("uuid").setString(UUID.randomUUID().toString());
    }

    private static void liveness(Context face, Frame f) {
        int[] box = pixelBox(face, f);
        double sum = 0, sq = 0;
        long n = 0;
        for (int y = box[1]; y < box[3]; y++) {
            for (int x = box[0]; x < box[2]; x++) {
                int g = f.grey(x, y);
                sum += g;
                sq += (double) g * g;
                n++;
            }
        }
        double deviation = n == 0 ? 0 : Math.sqrt(Math.max(0, sq / n - (sum / n) * (sum / n)));
        face.get("liveness").get("value").setString(deviation >= TEXTURE ? "REAL" : "FAKE");
    }

    private static void match(Context ctx) {
        Object index = ctx.get("template_index").raw();
        if (!(index instanceof DynamicTemplateIndex)) throw new SDKException("no template_index");
        DynamicTemplateIndex templates = (DynamicTemplateIndex) index;
        ContextTemplate query = ctx.get("queries").getContextTemplate();
        int best = templates.nearest(query);
        List<Context> results = ctx.get("results").newArray();
        Context result = ctx.newChild();
        result.get("index").setLong(best);
        if (best < 0) {
            result.get("distance").setDouble(2.0); // the farthest two unit-length templates can be
            result.get("score").setDouble(0.0);
        } else {
            result.get("distance").setDouble(query.distance(templates.template(best)));
            result.get("score").setDouble(query.score(templates.template(best)));
            result.get("uuid").setString(templates.uuid(best));
        }
        results.add(result);
    }

    private static List<Context> faces(Context ctx) {
        Object objects = ctx.get("objects").raw();
        if (!(objects instanceof List)) throw new SDKException("no objects: run FACE_DETECTOR first");
        @SuppressWarnings("unchecked")
        List<Context> list = (List<Context>) objects;
        return list;
    }

    private static int[] pixelBox(Context face, Frame f) {
        Context bbox = face.get("bbox");
        return new int[] {
                (int) Math.round(bbox.get(0).getDouble() * f.width), (int) Math.round(bbox.get(1).getDouble() * f.height),
                (int) Math.round(bbox.get(2).getDouble() * f.width), (int) Math.round(bbox.get(3).getDouble() * f.height)};
    }
}
