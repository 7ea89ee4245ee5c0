/*
 * Holds a doctor's details as mapped from JSON by Gson, where each field's serialized name gives
 * the JSON key. Unlike ArticleDoctor, it is neither Parcelable nor Serializable, so it cannot go
 * into an intent or bundle as is. Every value, including experience and the numeric-looking ones,
 * is kept as a string exactly as the JSON delivers it.
 */
package com.norlelin.models.network;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Doctor {

  @SerializedName( "id" )
  @Expose
  private String id;

  @SerializedName( "name" )
  @Expose
  private String name;

  @SerializedName( "contact_number" )
  @Expose
  private String contactNumber;

  @SerializedName( "email_id" )
  @Expose
  private String emailId;

  /**
   * Reads the avatar_url key, which is separate from the avatar key mapped to image below; the two
   * fields are never derived from each other.
   */
  @SerializedName( "avatar_url" )
  @Expose
  private String imageUrl;

  /**
   * Kept as a string, so any leading zeros in the JSON value survive.
   */
  @SerializedName( "doctor_number" )
  @Expose
  private String doctorNumber;

  @SerializedName( "qualification" )
  @Expose
  private String qualification;

  @SerializedName( "current_working_place" )
  @Expose
  private String currentWorkingPlace;

  @SerializedName( "address" )
  @Expose
  private String address;

  /**
   * Kept as the raw JSON string; nothing here parses it into a number.
   */
  @SerializedName( "experience" )
  @Expose
  private String experience;

  @SerializedName( "about_me" )
  @Expose
  private String aboutMe;

  /**
   * Reads the avatar key, which is not the same key as avatar_url on imageUrl.
   */
  @SerializedName( "avatar" )
  @Expose
  private String image;

  /**
   * Leaves every field null until Gson or the setters fill it in.
   */
  public Doctor() {
  }

  public String getAboutMe() {
    return aboutMe;
  }

  public String getAddress() {
    return address;
  }

  public String getContactNumber() {
    return contactNumber;
  }

  public String getCurrentWorkingPlace() {
    return currentWorkingPlace;
  }

  public String getDoctorNumber() {
    return doctorNumber;
  }

  public String getEmailId() {
    return emailId;
  }

  public String getExperience() {
    return experience;
  }

  public String getId() {
    return id;
  }

  public String getImage() {
    return image;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public String getName() {
    return name;
  }

  public String getQualification() {
    return qualification;
  }

  public void setAboutMe( String aboutMe ) {
    this.aboutMe = aboutMe;
  }

  public void setAddress( String address ) {
    this.address = address;
  }

  public void setContactNumber( String contactNumber ) {
    this.contactNumber = contactNumber;
  }

  public void setCurrentWorkingPlace( String currentWorkingPlace ) {
    this.currentWorkingPlace = currentWorkingPlace;
  }

  public void setDoctorNumber( String doctorNumber ) {
    this.doctorNumber = doctorNumber;
  }

  public void setEmailId( String emailId ) {
    this.emailId = emailId;
  }

  public void setExperience( String experience ) {
    this.experience = experience;
  }

  public void setId( String id ) {
    this.id = id;
  }

  public void setImage( String image ) {
    this.image = image;
  }

  public void setImageUrl( String imageUrl ) {
    this.imageUrl = imageUrl;
  }

  public void setName( String name ) {
    this.name = name;
  }

  public void setQualification( String qualification ) {
    this.qualification = qualification;
  }
}
