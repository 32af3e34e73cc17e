/*
 * Rebuilds a StatusResponse from a SafeParcel, reading the version from field 1 and the zat status
 * from field 2 until the end recorded in the object header.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.zat;

public final class StatusResponseCreator
        implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // i is the end position of the object. Reading stops there, and ensureAtEnd checks it.
        int i = SafeParcelReader.validateObjectHeader(parcel);
        zat status = null;
        int j = 0;
        while (parcel.dataPosition() < i) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    j = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    status = SafeParcelReader.createParcelable(parcel, header, zat.CREATOR);
                    break;
                // Unknown fields are skipped. Fields that are absent leave the version at 0 and
                // the status null.
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, i);
        return new StatusResponse(j, status);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StatusResponse[size];
    }
}
