/*
 * Parcelable holder for three ints: a start index, a length and an emot index, each with a plain
 * getter and setter. The no-argument constructor leaves all three at 0, and the private parcel
 * constructor is reached only through CREATOR.
 */
package au.com.belvifen.emotit.objects;

import android.os.Parcel;
import android.os.Parcelable;

public final class ColorFormat implements Parcelable {

   private int startIndex;
   private int length;
   private int emotIndex;

   public static final Parcelable.Creator<ColorFormat> CREATOR = new Parcelable.Creator<ColorFormat>() {
      @Override
      public ColorFormat createFromParcel(Parcel source) {
         return new ColorFormat(source);
      }

      @Override
      public ColorFormat[] newArray(int size) {
         return new ColorFormat[size];
      }
   };

   public ColorFormat() {

   }

   /**
    * Reads in the order writeToParcel writes: start index, length, emot index; changing one order
    * without the other mixes up the fields.
    */
   private ColorFormat(Parcel source) {
      startIndex = source.readInt();
      length = source.readInt();
      emotIndex = source.readInt();
   }

   @Override
   public int describeContents() {
      return 0;
   }

   public int getEmotIndex() {
      return emotIndex;
   }

   public int getLength() {
      return length;
   }

   public int getStartIndex() {
      return startIndex;
   }

   public void setEmotIndex(int emotIndex) {
      this.emotIndex = emotIndex;
   }

   public void setLength(int length) {
      this.length = length;
   }

   public void setStartIndex(int startIndex) {
      this.startIndex = startIndex;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(startIndex);
      dest.writeInt(length);
      dest.writeInt(emotIndex);
   }

   @Override
   public String toString() {
      // For start 3, length 5 and emot 2 this gives "Start : 3 Length : 5 Emot : 2".
      String output = "Start : " + getStartIndex();
      output += " Length : " + getLength();
      output += " Emot : " + getEmotIndex();
      return output;
   }
}
