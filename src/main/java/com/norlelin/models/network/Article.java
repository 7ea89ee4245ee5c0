/*
 * Holds one article record that Gson maps from JSON through the serialized name on each field,
 * including a nested ArticleDoctor. The same object can cross Android component boundaries as a
 * Parcelable and can also go through Java serialization, which reaches the nested doctor because
 * ArticleDoctor is Serializable too. writeToParcel and the Parcel constructor handle fifteen
 * fields in one fixed order: fourteen strings, then the nested doctor. CREATOR rebuilds instances
 * through that constructor, so the two lists must stay in step.
 */
package com.norlelin.models.network;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Article implements Parcelable, Serializable {

  @SerializedName( "id" )
  @Expose
  private String id;

  @SerializedName( "article_title" )
  @Expose
  private String articleTitle;

  @SerializedName( "article_image" )
  @Expose
  private String articleImage;

  @SerializedName( "article_preview" )
  @Expose
  private String articlePreview;

  @SerializedName( "article_content" )
  @Expose
  private String articleContent;

  @SerializedName( "article_hospital" )
  @Expose
  private String articleHospital;

  @SerializedName( "article_doctor" )
  @Expose
  private String articleDoctor;

  /**
   * Kept as the raw JSON string; nothing here parses it into a date.
   */
  @SerializedName( "added_on" )
  @Expose
  private String addedOn;

  @SerializedName( "added_by_role" )
  @Expose
  private String addedByRole;

  @SerializedName( "added_by" )
  @Expose
  private String addedBy;

  /**
   * Kept as the raw JSON string; nothing here converts it to a number.
   */
  @SerializedName( "article_likes" )
  @Expose
  private String articleLikes;

  @SerializedName( "status" )
  @Expose
  private String status;

  /**
   * Held as a string rather than a boolean, so callers compare its text value.
   */
  @SerializedName( "is_liked" )
  @Expose
  private String isLiked;

  /**
   * Distinct from articleImage: each comes from its own JSON key and is parcelled separately.
   */
  @SerializedName( "article_image_url" )
  @Expose
  private String articleImageUrl;

  /**
   * Null when the JSON omits the key; writeParcelable and readParcelable carry a null through a
   * parcel.
   */
  @SerializedName( "doctor_profile" )
  @Expose
  private ArticleDoctor doctorProfile;

  /**
   * Leaves every field null until Gson or the setters fill it in.
   */
  public Article() {
  }

  public String getAddedBy() {
    return addedBy;
  }

  public String getAddedByRole() {
    return addedByRole;
  }

  public String getAddedOn() {
    return addedOn;
  }

  public String getArticleContent() {
    return articleContent;
  }

  public String getArticleDoctor() {
    return articleDoctor;
  }

  public String getArticleHospital() {
    return articleHospital;
  }

  public String getArticleImage() {
    return articleImage;
  }

  public String getArticleImageUrl() {
    return articleImageUrl;
  }

  public String getArticleLikes() {
    return articleLikes;
  }

  public String getArticlePreview() {
    return articlePreview;
  }

  public String getArticleTitle() {
    return articleTitle;
  }

  public ArticleDoctor getDoctorProfile() {
    return doctorProfile;
  }

  public String getId() {
    return id;
  }

  public String getIsLiked() {
    return isLiked;
  }

  public String getStatus() {
    return status;
  }

  public void setAddedBy( String addedBy ) {
    this.addedBy = addedBy;
  }

  public void setAddedByRole( String addedByRole ) {
    this.addedByRole = addedByRole;
  }

  public void setAddedOn( String addedOn ) {
    this.addedOn = addedOn;
  }

  public void setArticleContent( String articleContent ) {
    this.articleContent = articleContent;
  }

  public void setArticleDoctor( String articleDoctor ) {
    this.articleDoctor = articleDoctor;
  }

  public void setArticleHospital( String articleHospital ) {
    this.articleHospital = articleHospital;
  }

  public void setArticleImage( String articleImage ) {
    this.articleImage = articleImage;
  }

  public void setArticleImageUrl( String articleImageUrl ) {
    this.articleImageUrl = articleImageUrl;
  }

  public void setArticleLikes( String articleLikes ) {
    this.articleLikes = articleLikes;
  }

  public void setArticlePreview( String articlePreview ) {
    this.articlePreview = articlePreview;
  }

  public void setArticleTitle( String articleTitle ) {
    this.articleTitle = articleTitle;
  }

  public void setDoctorProfile( ArticleDoctor doctorProfile ) {
    this.doctorProfile = doctorProfile;
  }

  public void setId( String id ) {
    this.id = id;
  }

  public void setIsLiked( String isLiked ) {
    this.isLiked = isLiked;
  }

  public void setStatus( String status ) {
    this.status = status;
  }

  @Override
  public int describeContents() {
    // Zero means the parcelled contents include no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel( Parcel dest, int flags ) {
    // Write order must match the read order in the Parcel constructor field for field, because a
    // parcel holds no field names and a mismatch shifts every later value.
    dest.writeString( this.id );
    dest.writeString( this.articleTitle );
    dest.writeString( this.articleImage );
    dest.writeString( this.articlePreview );
    dest.writeString( this.articleContent );
    dest.writeString( this.articleHospital );
    dest.writeString( this.articleDoctor );
    dest.writeString( this.addedOn );
    dest.writeString( this.addedByRole );
    dest.writeString( this.addedBy );
    dest.writeString( this.articleLikes );
    dest.writeString( this.status );
    dest.writeString( this.isLiked );
    dest.writeString( this.articleImageUrl );
    // writeParcelable records the nested object's class name before its data, so the reader can
    // find ArticleDoctor.CREATOR.
    dest.writeParcelable( this.doctorProfile, flags );
  }

  /**
   * Reads fields back in exactly the order writeToParcel wrote them.
   */
  protected Article( Parcel in ) {
    this.id = in.readString();
    this.articleTitle = in.readString();
    this.articleImage = in.readString();
    this.articlePreview = in.readString();
    this.articleContent = in.readString();
    this.articleHospital = in.readString();
    this.articleDoctor = in.readString();
    this.addedOn = in.readString();
    this.addedByRole = in.readString();
    this.addedBy = in.readString();
    this.articleLikes = in.readString();
    this.status = in.readString();
    this.isLiked = in.readString();
    this.articleImageUrl = in.readString();
    // The class loader lets readParcelable resolve the class name stored in the parcel to
    // ArticleDoctor.
    this.doctorProfile = in.readParcelable( ArticleDoctor.class.getClassLoader() );
  }

  /**
   * Android finds this factory by the field name CREATOR when unparcelling an Article.
   */
  public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
    @Override
    public Article createFromParcel( Parcel source ) {
      return new Article( source );
    }

    @Override
    public Article[] newArray( int size ) {
      // Returns an array of the requested size with every slot null.
      return new Article[size];
    }
  };
}
