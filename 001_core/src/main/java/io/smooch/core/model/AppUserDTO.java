package io.smooch.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AppUserDTO implements Serializable {

    @SerializedName("_id")
    private String appUserId;
    @SerializedName("userId")
    private String userId;
    @SerializedName("givenName")
    private String givenName;
    @SerializedName("surname")
    private String surname;
    @SerializedName("email")
    private String email;

    public AppUserDTO() {
    }

    public AppUserDTO(String appUserId, String userId) {
        this.appUserId = appUserId;
        this.userId = userId;
    }

    /**
     * The id that API paths name the user by: the app user id once known, else the userId.
     */
    public String userIdForPath() {
        return appUserId != null ? appUserId : userId;
    }

    public String getAppUserId() {
        return appUserId;
    }

    public String getUserId() {
        return userId;
    }

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
