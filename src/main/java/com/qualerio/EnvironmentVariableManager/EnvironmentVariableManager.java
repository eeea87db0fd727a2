package com.qualerio.EnvironmentVariableManager;

import android.os.Bundle;

public class EnvironmentVariableManager{

    // Create shared instances of configuration and Obfuscator(for obfuscating some of the values taken from configuration)
    private static EnvironmentVariableManager instance;
    private static Obfuscator obfuscator;


    // Returns the shared instance of EnvironmentVariableManager
    public static EnvironmentVariableManager getInstance()
    {
        // Only the first call builds anything; every later call returns the same object and its
        // already filled Bundle.
        if (instance == null)
        {
            obfuscator = new Obfuscator();
            instance = new EnvironmentVariableManager();
            instance.buildEnvironmentVariableKeyPairs();
        }
        return instance;
    }



    // configuration accessor
    private Bundle storedKeyValues;

    public Bundle getEnvironmentVariables() {
        // This returns the stored Bundle object itself, so any change a caller makes to it is seen
        // by every later getValueForKey call.
        return this.storedKeyValues;
    }

    public String getValueForKey(String key) {
        // Bundle.getString returns null for a key that was never put.
        return this.storedKeyValues.getString(key);
    }

    /**
     * Replaces storedKeyValues with a new Bundle and also returns it, although getInstance ignores
     * the returned value.
     */
    private Bundle buildEnvironmentVariableKeyPairs()
    {
        storedKeyValues = new Bundle();

        storedKeyValues.putString("APPLE_APP_ID", "YOUR_APPLE_APP_ID");

        storedKeyValues.putString("AWS_REGION", "us-west-2");
        storedKeyValues.putString("AWS_S3_BUCKET", "sample-bucket");

        storedKeyValues.putString("COGNITO_CONFIG_TOKEN", obfuscator.deobfuscateValue(""));
        storedKeyValues.putString("DROPBOX_ANDROID_INTENT_FILTER_DATA", "");
        storedKeyValues.putString("DROPBOX_APP_KEY", "");
        storedKeyValues.putString("ENV", "prod");
        storedKeyValues.putString("ENVIRONMENT_SUFFIX", "");

        storedKeyValues.putString("FABRIC_API_KEY", "");

        storedKeyValues.putString("FIREBASE_CLIENT_ID_IOS", "");
        storedKeyValues.putString("FIREBASE_GOOGLE_APP_ID_IOS", "");

        storedKeyValues.putString("MIXPANEL_API_TOKEN", obfuscator.deobfuscateValue(""));

        storedKeyValues.putString("RAYGUN_ANDROID_API_KEY", obfuscator.deobfuscateValue(""));
        storedKeyValues.putString("RAYGUN_IOS_API_KEY", obfuscator.deobfuscateValue(""));
        storedKeyValues.putString("REV_API_ENDPOINT", "www.transcribe.example");

        storedKeyValues.putString("SUPPORT_EMAIL_ADDRESS", "support@transcribe.example");

        storedKeyValues.putString("API_KEY_IOS", obfuscator.deobfuscateValue(""));
        storedKeyValues.putString("API_KEY_ANDROID", obfuscator.deobfuscateValue(""));

        storedKeyValues.putString("BRAINTREE_TOKENIZATION_KEY", "");

        return storedKeyValues;
    }
}
