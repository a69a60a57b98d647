/*
 * Stand-in for Huawei Scan Kit, which no registry here serves: only the members that the plug-in
 * calls, written from its calls. Decoding is handed on to ZXing.
 */
package com.huawei.hms.ml.scan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One decoded code. It travels back to the caller in an Intent extra, so it is Parcelable.
 */
public class HmsScan implements Parcelable {
    public String originalValue;

    public HmsScan(String originalValue) {
        this.originalValue = originalValue;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(originalValue);
    }

    public static final Creator<HmsScan> CREATOR = new Creator<HmsScan>() {
        @Override
        public HmsScan createFromParcel(Parcel source) {
            return new HmsScan(source.readString());
        }

        @Override
        public HmsScan[] newArray(int size) {
            return new HmsScan[size];
        }
    };
}
