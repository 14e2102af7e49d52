/*
 * Keeps a username and password in the app's private "biometrics" preferences, encrypted with an
 * AES key from the Android keystore, and unlocks that key with a biometric prompt each time it is
 * used. Saving puts both values in a JSON object, encrypts it once the prompt succeeds, and stores
 * the Base64 ciphertext and the cipher's IV under "credentials" and "iv". Loading reads both
 * entries, sets up a decrypting cipher with the saved IV, and decrypts after the prompt succeeds.
 * generateSecretKey is called only from promptToSave, so a save must run before a load can
 * succeed. Results go back through the two callback interfaces.
 */
package com.dalviro.customerportalapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONObject;

public class BiometricCredentialsManager {
    private static final String KEY_NAME = "CREDENTIAL_KEY";
    private static final String TAG = "BiometricCredentialsMgr";
    /**
     * Hosts both prompts and also supplies the preferences and the prompt strings.
     */
    final FragmentActivity activity;

    /**
     * credentials is non-null only when success is true; on failure, message carries the prompt's
     * error text or the exception message.
     */
    public interface CredentialsLoadedCallback {
        void onGetCredentials(boolean success, CharSequence message, JSONObject credentials);
    }

    /**
     * Optional; each use in promptToSave is guarded by a null check.
     */
    public interface CredentialsSavedCallback {
        void onCredentialsSaved(boolean success, CharSequence message);
    }

    public BiometricCredentialsManager(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Looks only at the ciphertext entry, not at the IV or the keystore key, so true does not by
     * itself mean promptToLoad will decrypt.
     */
    public boolean credentialsExist() {
        return this.activity.getSharedPreferences("biometrics", Context.MODE_PRIVATE).getString("credentials", null) != null;
    }

    public void promptToLoad(CredentialsLoadedCallback callback) {
        SharedPreferences sharedPreferences = this.activity.getSharedPreferences("biometrics", Context.MODE_PRIVATE);
        String encryptedInfo = sharedPreferences.getString("credentials", null);
        String iv = sharedPreferences.getString("iv", null);
        // Callbacks run on the main executor, so callback code may update the UI directly.
        BiometricPrompt biometricPrompt = new BiometricPrompt(this.activity, ContextCompat.getMainExecutor(this.activity), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Log.w(BiometricCredentialsManager.TAG, errString.toString());
                // Ends the attempt, for example when the user presses the cancel button, and
                // passes the system's message to the caller.
                callback.onGetCredentials(false, errString, null);
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Log.d(BiometricCredentialsManager.TAG, "Biometrics success");
                try {
                    // This is the cipher given to authenticate below, now usable because of the
                    // biometric match; a missing object or cipher throws NullPointerException,
                    // which the catch reports as a failure.
                    BiometricPrompt.CryptoObject cryptoObject = Objects.requireNonNull(result.getCryptoObject());
                    Cipher cipher = Objects.requireNonNull(cryptoObject.getCipher());
                    // Reverses the save: Base64-decode, decrypt, then read the bytes as JSON with
                    // the default charset. Any decryption or parse error goes to the catch.
                    byte[] decryptedInfo = cipher.doFinal(Base64.decode(encryptedInfo, Base64.DEFAULT));
                    JSONObject credentials = new JSONObject(new String(decryptedInfo));
                    callback.onGetCredentials(true, "Success", credentials);
                } catch (Exception e) {
                    callback.onGetCredentials(false, e.getMessage(), null);
                    Log.e(BiometricCredentialsManager.TAG, "Failed to encrypt", e);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Log.d(BiometricCredentialsManager.TAG, "Biometrics failure");
            }
        });
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle(this.activity.getString(R.string.title_biometric_login)).setSubtitle(this.activity.getString(R.string.subtitle_biometrics_login)).setNegativeButtonText(this.activity.getString(R.string.action_cancel)).build();
        try {
            Cipher cipher = getCipher();
            SecretKey secretKey = getSecretKey();
            // The IV must be the one saved with the ciphertext, so call
            // credentialsExist() first. A missing IV or key throws here and is reported through
            // the callback.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(Base64.decode(iv, Base64.DEFAULT)));
            // The key requires user authentication, so the cipher cannot decrypt until this prompt
            // succeeds.
            biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
        } catch (Exception e) {
            callback.onGetCredentials(false, e.getMessage(), null);
            Log.e(TAG, "Failed to get cipher and secretkey", e);
        }
    }

    public void promptToSave(final String email, final String password) {
        promptToSave(email, password, null);
    }

    public void promptToSave(final String email, final String password, final CredentialsSavedCallback credentialsSavedCallback) {
        BiometricPrompt biometricPrompt = new BiometricPrompt(this.activity, ContextCompat.getMainExecutor(this.activity), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Log.w(BiometricCredentialsManager.TAG, errString.toString());
                if (credentialsSavedCallback != null) {
                    credentialsSavedCallback.onCredentialsSaved(false, errString);
                }
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Log.d(BiometricCredentialsManager.TAG, "Biometrics success");
                try {
                    JSONObject credentialsJson = new JSONObject();
                    credentialsJson.put("username", email);
                    credentialsJson.put("password", password);
                    BiometricPrompt.CryptoObject cryptoObject = Objects.requireNonNull(result.getCryptoObject());
                    Cipher cipher = Objects.requireNonNull(cryptoObject.getCipher());
                    // The IV used here was generated when the cipher was initialized in
                    // ENCRYPT_MODE below.
                    byte[] encryptedInfo = cipher.doFinal(credentialsJson.toString().getBytes(Charset.defaultCharset()));
                    SharedPreferences.Editor editor = BiometricCredentialsManager.this.activity.getSharedPreferences("biometrics", Context.MODE_PRIVATE).edit();
                    editor.putString("credentials", Base64.encodeToString(encryptedInfo, Base64.DEFAULT));
                    // The ciphertext and its IV are written in the same edit, so a later load
                    // always reads a matching pair.
                    editor.putString("iv", Base64.encodeToString(cipher.getIV(), Base64.DEFAULT));
                    editor.apply();
                    if (credentialsSavedCallback != null) {
                        credentialsSavedCallback.onCredentialsSaved(true, "Success");
                    }
                } catch (Exception e) {
                    Log.e(BiometricCredentialsManager.TAG, "Failed to encrypt", e);
                    if (credentialsSavedCallback != null) {
                        credentialsSavedCallback.onCredentialsSaved(false, e.getMessage());
                    }
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Log.d(BiometricCredentialsManager.TAG, "Biometrics failure");
            }
        });
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle(this.activity.getString(R.string.title_biometric_login)).setSubtitle(this.activity.getString(R.string.subtitle_enable_biometric_login)).setNegativeButtonText(this.activity.getString(R.string.action_cancel)).build();
        try {
            Cipher cipher = getCipher();
            try {
                // No IV is given, so the cipher makes one. The key stays the same, so credentials
                // saved earlier can still be decrypted if this save is cancelled.
                cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
            } catch (Exception e) {
                // No key yet, or one the system no longer accepts: a new one is made, for both
                // encrypt and decrypt, and user authentication is required before the key can be
                // used.
                generateSecretKey(new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("CBC").setEncryptionPaddings("PKCS7Padding").setUserAuthenticationRequired(true).build());
                // A new Cipher is fetched before initializing again with the new key; if this init
                // throws too, the outer catch reports the failure.
                cipher = getCipher();
                cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
            }
            biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
        } catch (Exception e) {
            Log.e(TAG, "Failed to get cipher and secretkey", e);
            if (credentialsSavedCallback != null) {
                credentialsSavedCallback.onCredentialsSaved(false, e.getMessage());
            }
        }
    }

    /**
     * Creates the key inside the Android keystore under the spec's alias. A key generated under an
     * existing alias replaces the old one, so ciphertext saved under the old key can no longer be
     * decrypted.
     */
    private static void generateSecretKey(KeyGenParameterSpec keyGenParameterSpec) throws Exception {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        keyGenerator.init(keyGenParameterSpec);
        keyGenerator.generateKey();
    }

    /**
     * The keystore must be loaded before use. A missing alias gives null, and the init calls then
     * throw; promptToSave treats that as the cue to generate a key.
     */
    private static SecretKey getSecretKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return (SecretKey) keyStore.getKey(KEY_NAME, null);
    }

    /**
     * The mode and padding must match the block mode and padding set in the key spec, or init
     * rejects the key.
     */
    private static Cipher getCipher() throws Exception {
        String transformation = "AES/CBC/PKCS7Padding";
        return Cipher.getInstance(transformation);
    }
}
