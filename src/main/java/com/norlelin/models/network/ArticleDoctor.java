/*
 * Holds the doctor summary nested inside an article, mapped from JSON by Gson through the
 * serialized names and passable as a Parcelable or through Java serialization. Its four strings
 * are written and read back in the fixed order id, name, email, avatar. Changing one side without
 * the other shifts every later field.
 */
package com.norlelin.models.network;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ArticleDoctor implements Parcelable,  Serializable{
  @SerializedName( "doctor_id" )
  @Expose
  private String doctorId;

  @SerializedName( "doctor_name" )
  @Expose
  private String doctorName;

  @SerializedName( "doctor_email" )
  @Expose
  private String doctorEmail;

  @SerializedName( "doctor_avatar" )
  @Expose
  private String doctorAvatar;

  /**
   * Leaves all four fields null until Gson or the setters fill them in.
   */
  public ArticleDoctor() {

  }

  public String getDoctorAvatar() {
    return doctorAvatar;
  }

  public String getDoctorEmail() {
    return doctorEmail;
  }

  public String getDoctorId() {
    return doctorId;
  }

  public String getDoctorName() {
    return doctorName;
  }

  public void setDoctorAvatar( String doctorAvatar ) {
    this.doctorAvatar = doctorAvatar;
  }

  public void setDoctorEmail( String doctorEmail ) {
    this.doctorEmail = doctorEmail;
  }

  public void setDoctorId( String doctorId ) {
    this.doctorId = doctorId;
  }

  public void setDoctorName( String doctorName ) {
    this.doctorName = doctorName;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel( Parcel dest, int flags ) {
    // Order here must mirror the Parcel constructor below.
    dest.writeString( this.doctorId );
    dest.writeString( this.doctorName );
    dest.writeString( this.doctorEmail );
    dest.writeString( this.doctorAvatar );
  }

  /**
   * Reads in the same id, name, email, avatar order that writeToParcel uses.
   */
  protected ArticleDoctor( Parcel in ) {
    this.doctorId = in.readString();
    this.doctorName = in.readString();
    this.doctorEmail = in.readString();
    this.doctorAvatar = in.readString();
  }

  /**
   * Android finds this factory by the name CREATOR when rebuilding a nested doctor, including from
   * Article's readParcelable.
   */
  public static final Parcelable.Creator<ArticleDoctor> CREATOR = new Parcelable.Creator<ArticleDoctor>() {
    @Override
    public ArticleDoctor createFromParcel( Parcel source ) {
      return new ArticleDoctor( source );
    }

    @Override
    public ArticleDoctor[] newArray( int size ) {
      return new ArticleDoctor[size];
    }
  };
}
