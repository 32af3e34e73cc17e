/*
 * Rebuilds an AccountResponse from a SafeParcel: it reads field headers until it reaches the
 * recorded end of the object and fills each value by its field id, so the fields may arrive in any
 * order.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.zav;

public final class AccountResponseCreator
        implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // i is the parcel position where this object ends, taken from its header.
        int i = SafeParcelReader.validateObjectHeader(parcel);
        int j = 0;
        ConnectionResult accountInfo = null;
        zav grantInfo = null;
        while (parcel.dataPosition() < i) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    j = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    accountInfo = SafeParcelReader.createParcelable(parcel, header, ConnectionResult.CREATOR);
                    break;
                case 3:
                    grantInfo = SafeParcelReader.createParcelable(parcel, header, zav.CREATOR);
                    break;
                // Unknown ids are skipped, so a parcel carrying extra fields can still be read. A
                // field that is missing keeps its default, 0 or null.
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Throws if reading did not stop exactly at the recorded end.
        SafeParcelReader.ensureAtEnd(parcel, i);
        return new AccountResponse(j, accountInfo, grantInfo);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AccountResponse[size];
    }
}
