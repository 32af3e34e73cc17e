package app.signin;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.ArrayList;

public final class ScopeListCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int b = j4.b_2.r(parcel);
        int switchingField;
        ArrayList listValue = null;
        String stringValue = null;
        // Reads fields until position b; ids besides 1 and 2 go to the default branch, and either
        // value stays null when its id is absent.
        while (parcel.dataPosition() < b) {
            switchingField = j4.b_2.l(parcel);
            switch (j4.b_2.i(switchingField)) {
                case 1:
                    listValue = j4.b_2.e(parcel, switchingField);
                    break;
                case 2:
                    stringValue = j4.b_2.d(parcel, switchingField);
                    break;
                default:
                    j4.b_2.q(parcel, switchingField);
                    break;
            }
        }
        j4.b_2.h(parcel, b);
        return new ScopeList(listValue, stringValue);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ScopeList[size];
    }
}
