/*
 * Rebuilds a ScopeList from a SafeParcel: the string list comes from field 1 and the account name
 * from field 2, and unknown fields are skipped up to the object's recorded end.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.ArrayList;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ScopeListCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // b is the end position of the object, taken from its header and checked again at the end.
        int b = SafeParcelReader.validateObjectHeader(parcel);
        int header;
        ArrayList listValue = null;
        String stringValue = null;
        while (parcel.dataPosition() < b) {
            header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    // A string list is always read back as an ArrayList, whatever List type was
                    // written.
                    listValue = SafeParcelReader.createStringList(parcel, header);
                    break;
                case 2:
                    stringValue = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Throws if the last field read did not end exactly at b.
        SafeParcelReader.ensureAtEnd(parcel, b);
        return new ScopeList(listValue, stringValue);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ScopeList[size];
    }
}
