// Stand-in for the Firebase SDK's FirebaseOptions: it accepts any values.
package com.google.firebase;

public final class FirebaseOptions {
    private FirebaseOptions() {}

    public static final class Builder {
        public Builder setApplicationId(String value) { return this; }
        public Builder setProjectId(String value) { return this; }
        public Builder setApiKey(String value) { return this; }
        public Builder setGcmSenderId(String value) { return this; }
        public FirebaseOptions build() { return new FirebaseOptions(); }
    }
}
