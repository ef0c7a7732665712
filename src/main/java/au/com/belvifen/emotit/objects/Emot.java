/*
 * Parcelable holder for an emotion string, a colour string and an int index. The colour is kept
 * without a leading # and both colour getters add it. The parcel constructor and writeToParcel use
 * the same field order: emotion, colour, index.
 */
package au.com.belvifen.emotit.objects;

import android.os.Parcel;
import android.os.Parcelable;

public final class Emot implements Parcelable {

	private String		emotion;
	private String		color;
	private int			index;

	public static final Parcelable.Creator<Emot>	CREATOR	= new Parcelable.Creator<Emot>() {
																 @Override
																 public Emot createFromParcel(
																		 Parcel source) {
																	 return new Emot(source);
																 }

																 @Override
																 public Emot[] newArray(
																		 int size) {
																	 return new Emot[size];
																 }
															 };

	public Emot() {

	}

	private Emot(Parcel source) {
		emotion = source.readString();
		color = source.readString();
		index = source.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * @return the color
	 */
	public String getColor() {
		// A stored "FF0000" is returned as "#FF0000".
		return "#" + color;
	}

	/**
	 * @return the emotion
	 */
	public String getEmotion() {
		return emotion;
	}

	/**
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}

	public String getSemiTransparentColor() {
		// The int 59 is concatenated as the text "59", so "FF0000" becomes "#59FF0000".
		return "#" + 59 + color;
	}

	/**
	 * @param color
	 *            the color to set
	 */
	public void setColor(String color) {
		this.color = color;
	}

	/**
	 * @param emotion
	 *            the emotion to set
	 */
	public void setEmotion(String emotion) {
		this.emotion = emotion;
	}

	/**
	 * @param index
	 *            the index to set
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must stay in the order the parcel constructor reads.
		dest.writeString(emotion);
		dest.writeString(color);
		dest.writeInt(index);
	}

}
