/*
 * Rebuilds a ResolveResult by walking the SafeParcel fields up to the end that is recorded in the
 * object header, matching each field by its id.
 */
package app.signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ResolveResultCreator
        implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int i = SafeParcelReader.validateObjectHeader(parcel);
        // j holds field 2 (the result code) and k holds field 1 (the version code). They are
        // passed as (k, j) to fit the constructor's (versionCode, resultCode) order.
        int j = 0;
        int k = 0;
        Intent localIntent = null;
        while (parcel.dataPosition() < i) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
                case 1:
                    k = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    j = SafeParcelReader.readInt(parcel, header);
                    break;
                // As the last case it needs no break. Cases match on field id, so their order in
                // the switch has no effect.
                case 3:
                    localIntent = SafeParcelReader.createParcelable(parcel, header, Intent.CREATOR);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, i);
        return new ResolveResult(k, j, localIntent);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ResolveResult[size];
    }
}
