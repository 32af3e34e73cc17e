package app.prefs;

import android.graphics.Bitmap;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import d9.o_2;

import java.util.ArrayList;
import java.util.List;

import talravel.by.alcoshow.data.Employer;

public final class MeasurementViewModel extends ViewModel {
    private final LiveData employeeLive;
    private final MutableLiveData faceDetected = new MutableLiveData();
    private final MutableLiveData faceDistance = new MutableLiveData();
    private final LiveData faceDistanceLive;
    private final LiveData faceDetectedLive;
    private final MutableLiveData employee = new MutableLiveData();
    private final List photos = new ArrayList();
    /**
     * Guards every access to photos, since photos can be added, cleared and read from different
     * threads.
     */
    private final Object photosLock = new Object();
    private final MutableLiveData pressure = new MutableLiveData();

    private final LiveData pressureLive;
    private final MutableLiveData pulse = new MutableLiveData();
    private final LiveData pulseLive;
    private final MutableLiveData temperature = new MutableLiveData();

    private final LiveData temperatureLive;

    /**
     * The read-only fields alias the mutable ones already set by the field initializers, so
     * observers see every value given to them.
     */
    public MeasurementViewModel() {
        this.faceDetectedLive = this.faceDetected;
        this.temperatureLive = this.temperature;
        this.faceDistanceLive = this.faceDistance;
        this.pressureLive = this.pressure;
        this.pulseLive = this.pulse;
        this.employeeLive = this.employee;
    }

    public final LiveData getEmployeeLive() {
        return this.employeeLive;
    }

    public final LiveData getFaceDetectedLive() {
        return this.faceDetectedLive;
    }

    public final LiveData getFaceDistanceLive() {
        return this.faceDistanceLive;
    }

    public final LiveData getPressureLive() {
        return this.pressureLive;
    }

    public final LiveData getPulseLive() {
        return this.pulseLive;
    }

    public final LiveData getTemperatureLive() {
        return this.temperatureLive;
    }

    public final void setEmployee(Employer employee) {
        this.employee.o(employee);
    }

    public final void setFaceDetected(boolean isDetected) {
        this.faceDetected.o(isDetected);
    }

    public final void setFaceDistance(double distance) {
        this.faceDistance.o(distance);
    }

    public final void setPressure(String pressure) {
        this.pressure.o(pressure);
    }

    public final void setPulse(String pulse) {
        this.pulse.o(pulse);
    }

    public final void setTemperature(String temperature) {
        this.temperature.o(temperature);
    }

    /**
     * Every observed value is given null here, so observers must handle null. The photos are
     * cleared under the lock.
     */
    public final void reset() {
        this.faceDetected.o(null);
        this.temperature.o(null);
        this.faceDistance.o(null);
        this.employee.o(null);
        this.pressure.o(null);
        this.pulse.o(null);
        synchronized (this.photosLock) {
            this.photos.clear();
        }
    }

    public final void addPhoto(Bitmap photo) {
        synchronized (this.photosLock) {
            this.photos.add(photo);
        }
    }

    /**
     * The returned list is built while the lock is held, so it never reflects a half-finished add
     * or clear.
     */
    public final List getPhotos() {
        List list;
        synchronized (this.photosLock) {
            list = o_2.l0(this.photos);
        }
        return list;
    }
}
