/*
 * Holds a sign-in answer's session token and error text, readable through getters only, with no
 * setters.
 */
package solretec.ve.vepatria.model;

/**
 * Answer of POST /login/token: the session token, or an error text.
 */
public final class AuthResponse {
    private String token;
    private String error;

    public String getToken() {
        return token;
    }

    public String getError() {
        return error;
    }
}
