/*
 * Each device owns its MutableLiveData objects and returns them here: the device posts into them
 * and the screens observe them. getDeviceAddress and getSerialNumber return the same object as
 * getAddress under other names. If a device does not override them, getDeviceTime returns a new
 * LiveData on every call, so a value set on one is not seen through the next call, and
 * getIgnitionState is always true.
 */
package app.bluetooth;

import androidx.lifecycle.MutableLiveData;
import app.core.CaptureState;
import app.core.ConnectionState;
import java.time.LocalDateTime;

/**
 * The LiveData and values of a {@link Device}, as Java getters so that Kotlin callers can read them
 * both as properties ({@code device.state}) and as calls ({@code device.getState()}).
 */
public interface DeviceData {
    /** Link state. */
    MutableLiveData<ConnectionState> getState();

    /** Capture phase of the current test. */
    MutableLiveData<CaptureState> getTestState();

    /** Breath alcohol result (per mille). */
    MutableLiveData<Double> getWeight();

    /** Text the tester shows besides the result (its temperature, "---" when none). */
    MutableLiveData<String> displayLive();

    /** The tester's address: its device number, USB serial number or, for the blocker, its MAC. */
    MutableLiveData<String> getAddress();

    default MutableLiveData<String> getDeviceAddress() {
        return getAddress();
    }

    default MutableLiveData<String> getSerialNumber() {
        return getAddress();
    }

    String getDeviceName();

    /** How long the screens wait for the tester between test phases. */
    long getTimeoutMillis();

    default MutableLiveData<LocalDateTime> getDeviceTime() {
        return new MutableLiveData<>();
    }

    default boolean getIgnitionState() {
        return true;
    }
}
