/*
 * Carries one book's data across the Binder boundary as a Parcelable. writeToParcel and the
 * private Parcel constructor must keep the same field order and types, because the Parcel holds no
 * field names. CREATOR is what Proxy hands to createTypedArrayList to rebuild each entry on the
 * client side.
 */
package com.evlerio.home.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class DkHomeBookInfo implements Parcelable {

    public String title;
    public String bookId;
    public String author;
    public float progress;
    public float score;
    public int discussCount;
    public String discuss;
    public String coverLocalUri;
    public String onlineCoverUri;
    public String summary;
    public long lasePurchasedTime;
    public int newChapterCount;

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding a field means adding it
     * to both methods at the same position.
     */
    private DkHomeBookInfo(Parcel in) {
        title = in.readString();
        bookId = in.readString();
        author = in.readString();
        progress = in.readFloat();
        score = in.readFloat();
        discussCount = in.readInt();
        discuss = in.readString();
        coverLocalUri = in.readString();
        onlineCoverUri = in.readString();
        summary = in.readString();
        lasePurchasedTime = in.readLong();
        newChapterCount = in.readInt();
    }

    @Override
    public int describeContents() {
        // Zero because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(bookId);
        dest.writeString(author);
        dest.writeFloat(progress);
        dest.writeFloat(score);
        dest.writeInt(discussCount);
        dest.writeString(discuss);
        dest.writeString(coverLocalUri);
        dest.writeString(onlineCoverUri);
        dest.writeString(summary);
        dest.writeLong(lasePurchasedTime);
        dest.writeInt(newChapterCount);
    }

    /**
     * Parcelable requires this public static field named CREATOR; newArray lets typed lists and
     * arrays be allocated during unparceling.
     */
    public static final Parcelable.Creator<DkHomeBookInfo> CREATOR
            = new Parcelable.Creator<DkHomeBookInfo>() {
        public DkHomeBookInfo createFromParcel(Parcel in) {
            return new DkHomeBookInfo(in);
        }

        public DkHomeBookInfo[] newArray(int size) {
            return new DkHomeBookInfo[size];
        }
    };

    /**
     * The purchasedTime argument is stored in lasePurchasedTime.
     */
    public DkHomeBookInfo(String title, String bookId, String author, float progress,
                          float score, int discussCount, String discuss, String coverLocalUri, String onlineCoverUri,
                          String summary, long purchasedTime, int newChapterCount) {
        this.title = title;
        this.bookId = bookId;
        this.author = author;
        this.progress = progress;
        this.score = score;
        this.discussCount = discussCount;
        this.discuss = discuss;
        this.coverLocalUri = coverLocalUri;
        this.onlineCoverUri = onlineCoverUri;
        this.summary = summary;
        this.lasePurchasedTime = purchasedTime;
        this.newChapterCount = newChapterCount;
    }
}
