/*
 * Carries one action of an error dialog between Android components as a Parcelable: a label, a
 * type string and an optional map of extra values. writeToParcel and the Parcel constructor must
 * stay in step, writing and reading label, type, a null marker and then the map in that order;
 * CREATOR calls the constructor whenever the platform unpacks an instance.
 */
package de.rendavia.mticket.model.error;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.JsonValueMap;

import java.util.HashMap;

public class DialogActionInfo implements Parcelable {

    /**
     * Parcelable creator
     */
    public static final Parcelable.Creator<DialogActionInfo> CREATOR = new Parcelable.Creator<DialogActionInfo>() {
        public DialogActionInfo createFromParcel(Parcel in) {
            return new DialogActionInfo(in);
        }

        public DialogActionInfo[] newArray(int size) {
            return new DialogActionInfo[size];
        }
    };

    public final static String TYPE_ACTION = "action";
    public final static String TYPE_CANCEL = "cancel";

    public final static String ID_RESUBMIT_REG_MAIL = "resubmit-registration-mail";

    private String label;

    private String type;

    private JsonValueMap content;

    /**
     * Creates a new instance.
     */
    public DialogActionInfo() {

    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the stored map itself, or null when none was parcelled; it is typed as HashMap but
     * is a JsonValueMap whenever the Parcel constructor filled it.
     */
    public HashMap<String, Object> getContent() {
        return content;
    }

    public DialogActionInfo(Parcel in) {
        label = in.readString();
        type = in.readString();
        // a negative size marks a missing content map
        int mapSize = in.readInt();
        if (mapSize < 0) {
            content = null;
        } else {
            content = new JsonValueMap();
            // The int read above only tells null from present, since readMap reads the entry count
            // that writeMap wrote itself; the class loader lets map values of app types be
            // unpacked.
            in.readMap(content, DialogActionInfo.class.getClassLoader());
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(type);
        // Writing -1 keeps a null map null after a round trip, while an empty map writes 0 and
        // reads back as an empty JsonValueMap.
        if (content == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(content.size());
            dest.writeMap(content);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
