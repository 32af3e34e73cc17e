/*
 * Builds the NavDirections object for the actionUpdateEmployer navigation action. It carries a
 * required Employer under "currentEmployer", the same key that
 * UpdateEmployerFragmentArgs.fromBundle requires. The static factory is the only way to reach the
 * private constructor. The constructor rejects null, and getArguments turns the stored value into
 * a Bundle entry whose type matches Employer's serialization interface.
 */
package app.employer;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.navigation.NavDirections;

import app.res.DrawableIds;

import java.io.Serializable;
import java.util.HashMap;

import talravel.by.alcoshow.data.Employer;

public abstract class UpdateEmployerFragmentDirections {
    public static ActionUpdateEmployer actionUpdateEmployer(Employer employer) {
        return new ActionUpdateEmployer(employer);
    }

    public static class ActionUpdateEmployer implements NavDirections {
        private final HashMap arguments = new HashMap();

        /**
         * Rejecting null here means every built instance holds the key, so the containsKey checks
         * below always see it.
         */
        private ActionUpdateEmployer(Employer employer) {
            if (employer != null) {
                this.arguments.put("currentEmployer", employer);
                return;
            }
            throw new IllegalArgumentException("Argument \"currentEmployer\" is marked as non-null but was passed a null value.");
        }

        @Override
        public Bundle getArguments() {
            Bundle bundle = new Bundle();
            if (this.arguments.containsKey("currentEmployer")) {
                Employer employer = (Employer) this.arguments.get("currentEmployer");
                // A null value also takes the Parcelable branch, because casting null to
                // Parcelable succeeds. An Employer that is only Serializable goes to
                // putSerializable instead.
                if (Parcelable.class.isAssignableFrom(Employer.class) || employer == null) {
                    bundle.putParcelable("currentEmployer", Parcelable.class.cast(employer));
                } else if (Serializable.class.isAssignableFrom(Employer.class)) {
                    bundle.putSerializable("currentEmployer", Serializable.class.cast(employer));
                } else {
                    throw new UnsupportedOperationException(Employer.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
                }
            }
            return bundle;
        }

        @Override
        public int getActionId() {
            // This id is also mixed into equals and hashCode, so two directions are equal only if
            // both the employer and the action match.
            return DrawableIds.actionUpdateEmployer;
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
            ActionUpdateEmployer actionUpdateEmployer = (ActionUpdateEmployer) obj;
            if (this.arguments.containsKey("currentEmployer") != actionUpdateEmployer.arguments.containsKey("currentEmployer")) {
                return false;
            }
            if (getCurrentEmployer() != null) {
                if (getCurrentEmployer().equals(actionUpdateEmployer.getCurrentEmployer())) {
                    // Equal employers are not enough on their own; the action ids must also match.
                    return getActionId() == actionUpdateEmployer.getActionId();
                }
                return false;
            } else if (actionUpdateEmployer.getCurrentEmployer() == null) {
                return getActionId() == actionUpdateEmployer.getActionId();
            } else {
                return false;
            }
        }

        public int hashCode() {
            // Example: a null employer with action id A gives (0 + 31) * 31 + A = 961 + A.
            return (((getCurrentEmployer() != null ? getCurrentEmployer().hashCode() : 0) + 31) * 31) + getActionId();
        }

        public String toString() {
            return "ActionUpdateEmployer(actionId=" + getActionId() + "){currentEmployer=" + getCurrentEmployer() + "}";
        }
    }
}
