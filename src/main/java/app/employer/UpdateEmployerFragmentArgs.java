/*
 * Holds a single required navigation argument: an Employer stored under the key "currentEmployer"
 * and read back out of a Bundle. The constructor is private, so fromBundle is the only way to
 * build an instance, and it fails unless the key is present and non-null. equals, hashCode and
 * toString all go through getCurrentEmployer.
 */
package app.employer;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.navigation.NavArgs;

import java.io.Serializable;
import java.util.HashMap;

import talravel.by.alcoshow.data.Employer;

public class UpdateEmployerFragmentArgs implements NavArgs {
    private final HashMap arguments = new HashMap();

    private UpdateEmployerFragmentArgs() {
    }

    public static UpdateEmployerFragmentArgs fromBundle(Bundle bundle) {
        UpdateEmployerFragmentArgs updateEmployerFragmentArgs = new UpdateEmployerFragmentArgs();
        // Sets the app's class loader first, so the Bundle can restore the app's own Employer
        // class when it unparcels the value.
        bundle.setClassLoader(UpdateEmployerFragmentArgs.class.getClassLoader());
        if (!bundle.containsKey("currentEmployer")) {
            throw new IllegalArgumentException("Required argument \"currentEmployer\" is missing and does not have an android:defaultValue");
        } else if (Parcelable.class.isAssignableFrom(Employer.class) || Serializable.class.isAssignableFrom(Employer.class)) {
            Employer employer = (Employer) bundle.get("currentEmployer");
            if (employer != null) {
                updateEmployerFragmentArgs.arguments.put("currentEmployer", employer);
                return updateEmployerFragmentArgs;
            }
            throw new IllegalArgumentException("Argument \"currentEmployer\" is marked as non-null but was passed a null value.");
        } else {
            throw new UnsupportedOperationException(Employer.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
    }

    public Employer getCurrentEmployer() {
        return (Employer) this.arguments.get("currentEmployer");
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        UpdateEmployerFragmentArgs updateEmployerFragmentArgs = (UpdateEmployerFragmentArgs) obj;
        if (this.arguments.containsKey("currentEmployer") != updateEmployerFragmentArgs.arguments.containsKey("currentEmployer")) {
            return false;
        }
        // When both sides hold a non-null employer, equality is delegated to Employer.equals.
        if (getCurrentEmployer() != null) {
            return getCurrentEmployer().equals(updateEmployerFragmentArgs.getCurrentEmployer());
        } else {
            return updateEmployerFragmentArgs.getCurrentEmployer() == null;
        }
    }

    public int hashCode() {
        // Example: a null employer gives 31; otherwise the result is 31 plus the employer's hash.
        return 31 + (getCurrentEmployer() != null ? getCurrentEmployer().hashCode() : 0);
    }

    public String toString() {
        return "UpdateEmployerFragmentArgs{currentEmployer=" + getCurrentEmployer() + "}";
    }
}
