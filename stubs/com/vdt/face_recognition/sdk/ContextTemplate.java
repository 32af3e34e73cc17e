// Stand-in for the vendor face SDK (com.vdt.face_recognition.sdk), which no registry serves.
// Written from this app's calls: a face template is a unit-length vector of the face's grey levels
// on a coarse grid (see ProcessingBlock), saved to and loaded from the app's .bin files.
package com.vdt.face_recognition.sdk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ContextTemplate {
    private static final int MAGIC = 0x46545031; // "FTP1"

    final float[] values;

    ContextTemplate(float[] values) {
        this.values = values;
    }

    /** Writes the template; the stream is flushed and left open for the caller. */
    public void save(OutputStream out) {
        try {
            DataOutputStream data = new DataOutputStream(out);
            data.writeInt(MAGIC);
            data.writeInt(values.length);
            for (float v : values) data.writeFloat(v);
            data.flush();
        } catch (IOException e) {
            throw new SDKException("template save failed: " + e.getMessage());
        }
    }

    static ContextTemplate load(InputStream in) {
        try {
            DataInputStream data = new DataInputStream(in);
            if (data.readInt() != MAGIC) throw new SDKException("not a face template");
            float[] values = new float[data.readInt()];
            for (int i = 0; i < values.length; i++) values[i] = data.readFloat();
            return new ContextTemplate(values);
        } catch (IOException e) {
            throw new SDKException("template load failed: " + e.getMessage());
        }
    }

    /** Cosine similarity clipped to 0..1; a blank (all-zero) template is similar to nothing. */
    double score(ContextTemplate other) {
        double dot = 0, a = 0, b = 0;
        for (int i = 0; i < Math.min(values.length, other.values.length); i++) {
            dot += values[i] * other.values[i];
            a += values[i] * values[i];
            b += other.values[i] * other.values[i];
        }
        if (a == 0 || b == 0) return 0;
        return Math.max(0, dot / Math.sqrt(a * b));
    }

    double distance(ContextTemplate other) {
        double sum = 0;
        for (int i = 0; i < Math.min(values.length, other.values.length); i++) {
            double d = values[i] - other.values[i];
            sum += d * d;
        }
        return Math.sqrt(sum);
    }
}
