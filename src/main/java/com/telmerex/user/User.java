/*
 * Declares getters and setters for a user's login, id and presentation id, plus a validity check.
 */
package com.telmerex.user;

public interface User {

  void setLogin(String login);

  String getLogin();

  void setPresentationId(int presentationId);

  int getPresentationId();

  void setId(int id);

  int getId();

  boolean isValid();

}
