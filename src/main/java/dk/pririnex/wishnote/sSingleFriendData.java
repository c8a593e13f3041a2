/*
 * Holds one friend's profile as strings fixed at construction, plus a picture and a loading flag
 * that can change afterwards through their setters. The fields are package-private, so classes in
 * this package can also read or write any of them directly without the getters.
 */
package dk.pririnex.wishnote;

import android.graphics.Bitmap;

public class sSingleFriendData {

    String ID;
    String parent;
    String username;
    String firstname;
    String lastname;
    String emailAddress;
    String birthday;
    String imageLink;
    String tokenKey;
    /**
     * Holds whatever the constructor received, null included, until setFriendImage replaces it.
     */
    Bitmap friendImage;
    boolean loading;

    /**
     * Arguments are stored in the order given with no checks, so null values pass straight through
     * to the getters.
     */
    public sSingleFriendData(String ID, String parent, String username, String firstname, String lastname, String emailAddress, String birthday, String imageLink, String tokenKey, Bitmap friendImage, boolean loading) {
        this.ID = ID;
        this.parent = parent;
        this.username = username;
        this.firstname = firstname;
        this.lastname = lastname;
        this.emailAddress = emailAddress;
        this.birthday = birthday;
        this.imageLink = imageLink;
        this.tokenKey = tokenKey;
        this.friendImage = friendImage;
        this.loading = loading;
    }

    public String getID() {
        return ID;
    }

    public String getParent() {
        return parent;
    }

    public String getUsername() {
        return username;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getImageLink() {
        return imageLink;
    }

    public String getTokenKey() {
        return tokenKey;
    }

    public Bitmap getFriendImage() {
        return friendImage;
    }

    public boolean getLoading() {
        return loading;
    }

    /**
     * Sets only the picture; the loading flag is updated separately through setLoading.
     */
    public void setFriendImage(Bitmap image) {
        friendImage = image;
    }

    public void setLoading(boolean bool) {
        loading = bool;
    }

}
