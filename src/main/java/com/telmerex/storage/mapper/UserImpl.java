package com.telmerex.storage.mapper;

import com.telmerex.user.User;

/**
 * A visitor of a presentation (web site), known by id and, when logged in, by login.
 */
public class UserImpl implements User {

    private int presentationId;

    private int id;

    private String login;

    public UserImpl() {
    }

    public UserImpl(int presentationId, int id, String login) {
        this.presentationId = presentationId;
        this.id = id;
        this.login = login;
    }

    @Override
    public void setLogin(String login) {
        this.login = login;
    }

    @Override
    public String getLogin() {
        return login;
    }

    @Override
    public void setPresentationId(int presentationId) {
        this.presentationId = presentationId;
    }

    @Override
    public int getPresentationId() {
        return presentationId;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * @return true when the user is known to the storage, that is has an id
     */
    @Override
    public boolean isValid() {
        return id > 0;
    }

    @Override
    public String toString() {
        return "User " + id + " (" + login + ") of presentation " + presentationId;
    }
}
