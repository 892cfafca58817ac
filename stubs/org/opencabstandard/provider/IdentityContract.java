// Stand-in for the OpenCab identity contract classes (outside code no registry serves): the
// Parcelable drivers and login credentials an identity provider app answers with.
package org.opencabstandard.provider;

import android.os.Parcel;
import android.os.Parcelable;

public final class IdentityContract {
    private IdentityContract() {
    }

    public static class Driver implements Parcelable {
        private final String username;
        private final boolean driving;

        public Driver(String username, boolean driving) {
            this.username = username;
            this.driving = driving;
        }

        public String getUsername() { return username; }
        public boolean isDriving() { return driving; }

        @Override
        public int describeContents() { return 0; }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(username);
            dest.writeInt(driving ? 1 : 0);
        }

        public static final Creator<Driver> CREATOR = new Creator<Driver>() {
            @Override public Driver createFromParcel(Parcel in) { return new Driver(in.readString(), in.readInt() == 1); }
            @Override public Driver[] newArray(int size) { return new Driver[size]; }
        };
    }

    public static class LoginCredentials implements Parcelable {
        private final String token;
        private final String provider;
        private final String authority;

        public LoginCredentials(String token, String provider, String authority) {
            this.token = token;
            this.provider = provider;
            this.authority = authority;
        }

        public String getToken() { return token; }
        public String getProvider() { return provider; }
        public String getAuthority() { return authority; }

        @Override
        public int describeContents() { return 0; }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(token);
            dest.writeString(provider);
            dest.writeString(authority);
        }

        public static final Creator<LoginCredentials> CREATOR = new Creator<LoginCredentials>() {
            @Override public LoginCredentials createFromParcel(Parcel in) { return new LoginCredentials(in.readString(), in.readString(), in.readString()); }
            @Override public LoginCredentials[] newArray(int size) { return new LoginCredentials[size]; }
        };
    }

    public static class DriverSession implements Parcelable {
        private final String username;
        private final LoginCredentials loginCredentials;

        public DriverSession(String username, LoginCredentials loginCredentials) {
            this.username = username;
            this.loginCredentials = loginCredentials;
        }

        public String getUsername() { return username; }
        public LoginCredentials getLoginCredentials() { return loginCredentials; }

        @Override
        public int describeContents() { return 0; }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(username);
            dest.writeParcelable(loginCredentials, flags);
        }

        public static final Creator<DriverSession> CREATOR = new Creator<DriverSession>() {
            @Override public DriverSession createFromParcel(Parcel in) {
                return new DriverSession(in.readString(), in.readParcelable(LoginCredentials.class.getClassLoader()));
            }
            @Override public DriverSession[] newArray(int size) { return new DriverSession[size]; }
        };
    }
}
