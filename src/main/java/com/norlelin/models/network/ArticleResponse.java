/*
 * Holds a list of articles together with a next string; unlike Article, its fields carry no
 * serialized-name or expose annotations.
 */
package com.norlelin.models.network;

import java.util.ArrayList;

public class ArticleResponse {
  private ArrayList<Article> articles;
  private String next;

  public ArticleResponse() {
  }

  public ArrayList<Article> getArticles() {
    return articles;
  }

  public String getNext() {
    return next;
  }

  public void setArticles( ArrayList<Article> articles ) {
    this.articles = articles;
  }

  public void setNext( String next ) {
    this.next = next;
  }
}
