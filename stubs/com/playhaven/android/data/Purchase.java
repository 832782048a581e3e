// Stand-in for a PlayHaven purchase: one the game tracks, or goods a placement hands out.
package com.playhaven.android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * writeToParcel and CREATOR keep one field order, from sku through result, so a field added to one
 * must go into the other at the same place; result travels by its enum name.
 */
public class Purchase implements Parcelable {

    public enum Result { Unset, Bought, Cancelled, Invalid, Owned, Error }

    private String sku, store, orderId, title, signature;
    private int quantity;
    private double price;
    private Result result = Result.Unset;

    public Purchase() {
    }

    /** Goods defined on the service for a placement (a test's or a run's own call). */
    public Purchase(String sku, String title, double price, String signature) {
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.signature = signature;
    }

    public void setSKU(String sku) { this.sku = sku; }
    public void setStore(String store) { this.store = store; }
    public void setOrderId(String orderId) { this.orderId = orderId; }
    public void setQuantity(int quantity) { this.quantity = quantity; }
    public void setResult(Result result) { this.result = result; }

    public String getSKU() { return sku; }
    public String getTitle() { return title; }
    public String getSignature() { return signature; }
    public double getPrice() { return price; }
    public Result getResult() { return result; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(sku);
        out.writeString(store);
        out.writeString(orderId);
        out.writeString(title);
        out.writeString(signature);
        out.writeInt(quantity);
        out.writeDouble(price);
        out.writeString(result.name());
    }

    public static final Creator<Purchase> CREATOR = new Creator<Purchase>() {
        public Purchase createFromParcel(Parcel in) {
            Purchase p = new Purchase(in.readString(), null, 0, null);
            p.store = in.readString();
            p.orderId = in.readString();
            p.title = in.readString();
            p.signature = in.readString();
            p.quantity = in.readInt();
            p.price = in.readDouble();
            p.result = Result.valueOf(in.readString());
            return p;
        }

        public Purchase[] newArray(int size) {
            return new Purchase[size];
        }
    };
}
