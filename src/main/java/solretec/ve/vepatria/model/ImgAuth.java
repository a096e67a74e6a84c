/*
 * Holds one security image URL, readable through a getter only.
 */
package solretec.ve.vepatria.model;

/**
 * Answer of POST /login/token/security-image: the URL of the user's security image.
 */
public final class ImgAuth {
    private String image;

    public String getImage() {
        return image;
    }
}
