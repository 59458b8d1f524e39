package io.intercom.android.sdk.identity;

/**
 * Stand-in for the customer-chat SDK's user registration (see Intercom): holds the user's email.
 */
public class Registration {
    private String email;

    public static Registration create() {
        return new Registration();
    }

    public Registration withEmail(String email) {
        this.email = email;
        return this;
    }

    @Override
    public String toString() {
        return "Registration{email=" + email + "}";
    }
}
