package com.telmerex.meta;

import com.telmerex.taxonomies.Keyword;
import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds data about an assigned category.
 *
 */
public class Category implements ObjectSizeProvider {
  private String name;
  private List<Keyword> keywords;

  @Override
  public int getObjectSize() {
    // A fixed 16, plus the name, plus the keyword list.
    return 4 + 4 + 8 + ObjectSize.sizeofString(name) + ObjectSize.sizeof(keywords);
  }

  /**
   * Get the name of the category.
   *
   * @return  the category name.
   */
  public String getName() {
    return name;
  }

  /**
   * Sets the name of the category.
   *
   * @param name the category name.
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Gets the names of the keywords.
   *
   * @return  an array containing the keyword names.
   */
  public String[] getKeywords() {
    // Never returns null: a category without keywords gives an empty array.
    List<String> keywordNames = new ArrayList<>();

    if (keywords == null) {
      return new String[0];
    }

    for (Keyword keyword : keywords) {
      keywordNames.add(keyword.getKeywordName());
    }

    return keywordNames.toArray(new String[keywordNames.size()]);
  }

  /**
   * Gets the list of keywords.
   *
   * @return  an array containing the keywords.
   */
  public Keyword[] getKeywordList() {
    // Keywords must have been set or added before this call; the list is not created here.
    return keywords.toArray(new Keyword[keywords.size()]);
  }

  /**
   * Sets the keywords.
   *
   * @param keywordNames  an array containing the names of the keywords.
   *                      In the {@link Keyword} objects the uri property
   *                      value will be set to empty and the content
   *                      property value will be set to the corresponding
   *                      keyword name.
   */
  public void setKeywords(String[] keywordNames) {
    // Replaces any earlier keywords. Each name becomes a keyword with two empty first arguments
    // and the name as the third.
    keywords = new ArrayList<>();

    for (String keywordName : keywordNames) {
      keywords.add(new Keyword("", "", keywordName));
    }
  }

  /**
   * Sets the keywords.
   *
   * @param keywords  an array containing the keywords.
   */
  public void setKeywords(Keyword[] keywords) {
    // Copies the array's elements into a new list, so later changes to the array do not reach this
    // category. Earlier keywords are dropped.
    this.keywords = new ArrayList<>();

    Collections.addAll(this.keywords, keywords);
  }
  
  /**
   * Adds a new keyword.
   * @param keyword a keyword which is to be added.
   */
  public void addKeyword(Keyword keyword){
	  // The list is created on the first add, so adding works without a prior set call.
	  if(keywords == null){
		  keywords = new ArrayList<>();
	  }
	  keywords.add(keyword);
  }
}
