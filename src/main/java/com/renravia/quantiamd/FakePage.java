/*
 * A Parcelable holder for a page's URL, title and vertical offset, so these values can travel in a
 * Parcel.
 */
package com.renravia.quantiamd;

import android.os.Parcel;
import android.os.Parcelable;

public class FakePage implements Parcelable {
    public String url;
    public String title;
    public int offsetY;
    
    public FakePage(String curUrl,String curTitle,int curOffsetY){
        url=curUrl;
        title=curTitle;
        offsetY=curOffsetY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeInt(offsetY);
    }
    
    public static final Parcelable.Creator<FakePage> CREATOR = new Parcelable.Creator<FakePage>() {
        public FakePage createFromParcel(Parcel in){
            // Java evaluates arguments left to right, so url, title and offset are read in the
            // same order writeToParcel wrote them.
            return new FakePage(in.readString(), in.readString(), in.readInt());
        }

        public FakePage[] newArray(int size){
            return new FakePage[size];
        }
    };
}
