package app.signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class ResolveResultCreator
        implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int i = j4.b_2.r(parcel);
        int j = 0;
        int k = 0;
        Intent localIntent = null;
        // Reads tagged fields until position i; ids other than 1 to 3 go to the default branch,
        // and fields never seen keep 0 or null.
        while (parcel.dataPosition() < i) {
            int m = j4.b_2.l(parcel);
            switch (j4.b_2.i(m)) {
                default:
                    j4.b_2.q(parcel, m);
                    break;
                case 1:
                    k = j4.b_2.n(parcel, m);
                    break;
                case 2:
                    j = j4.b_2.n(parcel, m);
                    break;
                case 3:
                    localIntent = (Intent) j4.b_2.c(parcel, m, Intent.CREATOR);
            }
        }
        j4.b_2.h(parcel, i);
        // Id 1 carries the version code, so k comes first.
        return new ResolveResult(k, j, localIntent);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ResolveResult[size];
    }
}
