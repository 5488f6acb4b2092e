/*
 * Carries an error dialog's message and its list of DialogActionInfo actions through a Parcel.
 * writeToParcel writes the message and then the list, and the Parcel constructor reads them back
 * in that same order, so the two must change together.
 */
package de.rendavia.mticket.model.error;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;

public class ErrorDialogInfo implements Parcelable {

    /**
     * Parcelable creator
     */
    public static final Parcelable.Creator<ErrorDialogInfo> CREATOR = new Parcelable.Creator<ErrorDialogInfo>() {
        public ErrorDialogInfo createFromParcel(Parcel in) {
            return new ErrorDialogInfo(in);
        }

        public ErrorDialogInfo[] newArray(int size) {
            return new ErrorDialogInfo[size];
        }
    };

    private String message;
    private List<DialogActionInfo> actions;

    public String getMessage() {
        return message;
    }

    /**
     * @return the actions, or an empty list if there are none
     */
    public List<DialogActionInfo> getActions() {
        if (actions == null) {
            return Collections.emptyList();
        } else {
            return actions;
        }
    }

    public ErrorDialogInfo(Parcel in) {
        message = in.readString();
        // Each list item is rebuilt through DialogActionInfo's CREATOR using this class loader; a
        // list written as null reads back as null, which getActions turns into an empty list.
        actions = in.readArrayList(DialogActionInfo.class.getClassLoader());

    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
        dest.writeList(actions);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
