/*
 * Plain holder for one nearby user's marker data: the constructor copies its six arguments into
 * the public fields of the same names, and every field stays writable afterward.
 */
package app.data;

/**
 * Another user's nearby marker as the server lists it.
 */
public class NearbyUser {
    public String accountId;
    public String nickname;
    public String description;
    public int image;
    public double latitude;
    public double longitude;

    public NearbyUser(String accountId, String nickname, String description, int image, double latitude, double longitude) {
        this.accountId = accountId;
        this.nickname = nickname;
        this.description = description;
        this.image = image;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
