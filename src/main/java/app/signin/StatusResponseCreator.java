package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

public final class StatusResponseCreator
        implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int i = j4.b_2.r(parcel);
        i4.j0_2 status = null;
        int j = 0;
        // Reads until position i; an absent id 1 leaves version code 0, an absent id 2 leaves
        // status null.
        while (parcel.dataPosition() < i) {
            int f = j4.b_2.l(parcel);
            switch (j4.b_2.i(f)) {
                case 1:
                    j = j4.b_2.n(parcel, f);
                    break;
                case 2:
                    status = (i4.j0_2) j4.b_2.c(parcel, f, i4.j0_2.CREATOR);
                    break;
                default:
                    j4.b_2.q(parcel, f);
                    break;
            }
        }
        j4.b_2.h(parcel, i);
        return new StatusResponse(j, status);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StatusResponse[size];
    }
}
