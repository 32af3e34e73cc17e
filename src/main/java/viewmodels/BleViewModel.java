/*
 * Holds the connected tester and the tonometer as LiveData for the screens that share this view
 * model, and copies a finished video recording into private storage. Every device getter returns
 * the one holder, so a value set through any of the names is seen by observers of all the others.
 */
package viewmodels;

import android.app.Application;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.camera.video.VideoRecordEvent;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.bluetooth.Device;
import app.bluetooth.SerialTonometer;

/**
 * The tester the activity is connected to, shared by its screens under the names they read it by,
 * and the med module's serial tonometer.
 */
public final class BleViewModel extends AndroidViewModel {
    private final MutableLiveData<Device> device = new MutableLiveData<>();
    private final MutableLiveData<SerialTonometer> tonometerLive = new MutableLiveData<>();

    public BleViewModel(@NonNull Application application) {
        super(application);
    }

    public MutableLiveData<Device> getDevice() {
        return device;
    }

    public MutableLiveData<Device> getDeviceLiveData() {
        return device;
    }

    public MutableLiveData<Device> getLatestDevice() {
        return device;
    }

    public MutableLiveData<Device> getDevices() {
        return device;
    }

    public MutableLiveData<Device> getStateLiveData() {
        return device;
    }

    public MutableLiveData<Device> getConnection() {
        return device;
    }

    public MutableLiveData<Device> getAlcotesterLive() {
        return device;
    }

    public MutableLiveData<SerialTonometer> getTonometerLive() {
        return tonometerLive;
    }

    /** Copies the finished test recording out of the media store into the app's files/videos. */
    public File copyVideoMediaStore(VideoRecordEvent.Finalize event) throws IOException {
        // The recording is read back through the ContentResolver from the output URI of the
        // finalize event.
        Uri uri = event.getOutputResults().getOutputUri();
        File dir = new File(getApplication().getFilesDir(), "videos");
        // The folder is created when it is missing; if it cannot be created, opening the output
        // stream throws.
        dir.mkdirs();
        // Each call writes a new file named by the current time in milliseconds.
        File copy = new File(dir, "test_" + System.currentTimeMillis() + ".mp4");
        try (InputStream in = getApplication().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            // A null stream from the resolver becomes an IOException, so the caller has a single
            // failure path.
            if (in == null) throw new IOException("no recording at " + uri);
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        // The media store entry itself stays where it was.
        return copy;
    }
}
