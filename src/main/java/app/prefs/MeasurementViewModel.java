/*
 * Holds the results of one measurement session for the screens that observe it. The employee, face
 * detection, face distance, pressure, pulse and temperature each sit in a MutableLiveData, and the
 * getters expose each one only as LiveData. Writers go through the setters, which call setValue
 * and so must run on the main thread. Captured photos build up in a list with its own lock, so any
 * thread may add or read them. reset sets every value back to null and empties the photo list
 * before the next session.
 */
package app.prefs;

import android.graphics.Bitmap;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;

import talravel.by.alcoshow.data.Employer;

public final class MeasurementViewModel extends ViewModel {
    private final LiveData<Employer> employeeLive;
    private final MutableLiveData<Boolean> faceDetected = new MutableLiveData<>();
    private final MutableLiveData<Double> faceDistance = new MutableLiveData<>();
    private final LiveData<Double> faceDistanceLive;
    private final LiveData<Boolean> faceDetectedLive;
    private final MutableLiveData<Employer> employee = new MutableLiveData<>();
    private final List<Bitmap> photos = new ArrayList<>();
    /**
     * Every read and write of photos is done while holding this lock.
     */
    private final Object photosLock = new Object();
    private final MutableLiveData<String> pressure = new MutableLiveData<>();

    private final LiveData<String> pressureLive;
    private final MutableLiveData<String> pulse = new MutableLiveData<>();
    private final LiveData<String> pulseLive;
    private final MutableLiveData<String> temperature = new MutableLiveData<>();

    private final LiveData<String> temperatureLive;

    public MeasurementViewModel() {
        // Each read-only field is the same object as its mutable source, so observers of a getter
        // see every setValue made through the matching setter.
        this.faceDetectedLive = this.faceDetected;
        this.temperatureLive = this.temperature;
        this.faceDistanceLive = this.faceDistance;
        this.pressureLive = this.pressure;
        this.pulseLive = this.pulse;
        this.employeeLive = this.employee;
    }

    public final LiveData<Employer> getEmployeeLive() {
        return this.employeeLive;
    }

    public final LiveData<Boolean> getFaceDetectedLive() {
        return this.faceDetectedLive;
    }

    public final LiveData<Double> getFaceDistanceLive() {
        return this.faceDistanceLive;
    }

    public final LiveData<String> getPressureLive() {
        return this.pressureLive;
    }

    public final LiveData<String> getPulseLive() {
        return this.pulseLive;
    }

    public final LiveData<String> getTemperatureLive() {
        return this.temperatureLive;
    }

    public final void setEmployee(Employer employee) {
        this.employee.setValue(employee);
    }

    public final void setFaceDetected(boolean isDetected) {
        this.faceDetected.setValue(isDetected);
    }

    public final void setFaceDistance(double distance) {
        this.faceDistance.setValue(distance);
    }

    /** The alcotest step reports its result under this name. */
    public final void setWeight(double weight) {
        // The value goes into faceDistance, so it reaches observers of getFaceDistanceLive rather
        // than a field of its own.
        setFaceDistance(weight);
    }

    public final void setPressure(String pressure) {
        this.pressure.setValue(pressure);
    }

    public final void setPulse(String pulse) {
        this.pulse.setValue(pulse);
    }

    public final void setTemperature(String temperature) {
        this.temperature.setValue(temperature);
    }

    public final void reset() {
        // Observers receive null for each field here, so they have to handle a missing value as
        // well as a real one.
        this.faceDetected.setValue(null);
        this.temperature.setValue(null);
        this.faceDistance.setValue(null);
        this.employee.setValue(null);
        this.pressure.setValue(null);
        this.pulse.setValue(null);
        synchronized (this.photosLock) {
            this.photos.clear();
        }
    }

    public final void addPhoto(Bitmap photo) {
        synchronized (this.photosLock) {
            this.photos.add(photo);
        }
    }

    public final void setLastBitmap(Bitmap photo) {
        // Behaves like addPhoto: the bitmap is appended after the earlier ones, not put in their
        // place.
        addPhoto(photo);
    }

    public final List<Bitmap> getPhotos() {
        List<Bitmap> list;
        synchronized (this.photosLock) {
            // toList builds a new list under the lock, so callers can iterate the result while
            // other threads keep adding photos.
            list = CollectionsKt.toList(this.photos);
        }
        return list;
    }
}
