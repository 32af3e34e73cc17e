// Stand-in for the vendor face SDK (com.vdt.face_recognition.sdk), which no registry serves.
// Written from this app's calls. It needs no native library, configuration or licence files: the
// names given to createService are not read. See ProcessingBlock for what each block does.
package com.vdt.face_recognition.sdk;

import java.io.InputStream;

public final class FacerecService {
    private FacerecService() {
    }

    public static FacerecService createService(String library, String confDir, String licenseDir) {
        return new FacerecService();
    }

    public Context createContext() {
        return new Context();
    }

    /** The data holds 3 bytes (R, G, B) per pixel, row after row. The last argument is not used. */
    public Context createContextFromFrame(byte[] data, int width, int height, Context.Format format, int unused) {
        if (format != Context.Format.FORMAT_RGB) throw new SDKException("unsupported format " + format);
        Context ctx = new Context();
        ctx.frame = new Frame(data, width, height);
        return ctx;
    }

    /** The block's kind comes from the config's "unit_type"; the config may be disposed afterwards. */
    public ProcessingBlock createProcessingBlock(Context config) {
        return new ProcessingBlock(config.get("unit_type").getString());
    }

    /** Takes its size limit from the config's "capacity". */
    public DynamicTemplateIndex createDynamicTemplateIndex(Context config) {
        return new DynamicTemplateIndex(config.get("capacity").getLong());
    }

    public ContextTemplate loadContextTemplate(InputStream in) {
        return ContextTemplate.load(in);
    }
}
