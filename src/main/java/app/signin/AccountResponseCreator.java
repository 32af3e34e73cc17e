package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

public final class AccountResponseCreator
        implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int i = j4.b_2.r(parcel);
        int j = 0;
        f4.a_2 accountInfo = null;
        i4.l0_2 grantInfo = null;
        // Reads until position i; ids other than 1 to 3 go to the default branch, and missing
        // fields leave 0 or null.
        while (parcel.dataPosition() < i) {
            int f = j4.b_2.l(parcel);
            switch (j4.b_2.i(f)) {
                case 1:
                    j = j4.b_2.n(parcel, f);
                    break;
                case 2:
                    accountInfo = (f4.a_2) j4.b_2.c(parcel, f, f4.a_2.CREATOR);
                    break;
                case 3:
                    grantInfo = (i4.l0_2) j4.b_2.c(parcel, f, i4.l0_2.CREATOR);
                    break;
                default:
                    j4.b_2.q(parcel, f);
                    break;
            }
        }
        j4.b_2.h(parcel, i);
        // Arguments follow field ids 1, 2, 3.
        return new AccountResponse(j, accountInfo, grantInfo);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AccountResponse[size];
    }
}
