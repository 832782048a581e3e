// Stand-in for a PlayHaven reward that a placement hands out.
package com.playhaven.android.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Reward implements Parcelable {
    private final String tag, receipt, signature;
    private final int quantity;

    /** A reward defined on the service for a placement (a test's or a run's own call). */
    public Reward(String tag, int quantity, String receipt, String signature) {
        this.tag = tag;
        this.quantity = quantity;
        this.receipt = receipt;
        this.signature = signature;
    }

    public String getTag() { return tag; }
    public int getQuantity() { return quantity; }
    public String getReceipt() { return receipt; }
    public String getSignature() { return signature; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(tag);
        out.writeInt(quantity);
        out.writeString(receipt);
        out.writeString(signature);
    }

    public static final Creator<Reward> CREATOR = new Creator<Reward>() {
        public Reward createFromParcel(Parcel in) {
            return new Reward(in.readString(), in.readInt(), in.readString(), in.readString());
        }

        public Reward[] newArray(int size) {
            return new Reward[size];
        }
    };
}
