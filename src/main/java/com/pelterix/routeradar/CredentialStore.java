/*
 * Encrypts each router's user and password with a single AES-256-GCM key kept in the Android
 * Keystore, and stores the result in a private SharedPreferences file under a key built from host
 * and scheme. save packs, encrypts and writes; load reads, decrypts and unpacks. key() creates the
 * keystore key on first use and returns the same alias afterwards, so every entry depends on that
 * one key.
 */
package com.pelterix.routeradar;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

// Stores router user/password sets encrypted with an Android Keystore AES-GCM key: the SharedPreferences
// value is useless without the keystore key. Credential packing rules live in
// Core.packCredentials/unpackCredentials.
public final class CredentialStore {
    private static final String PREFS = "router_credentials";
    private static final String ALIAS = "router-radar-credentials";

    private final SharedPreferences prefs;

    public CredentialStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String keyFor(String host, String scheme) { return Core.credentialKey(host, scheme); }

    public boolean has(String host, String scheme) {
        return prefs.contains(keyFor(host, scheme));
    }

    public boolean save(String host, String scheme, String user, String password) {
        try {
            byte[] data = Core.packCredentials(user, password).getBytes("UTF-8");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // The IV is read from the cipher after init, so each save gets a fresh one, and it has
            // to be stored beside the ciphertext so that load can rebuild the GCM parameters.
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(data);
            // The stored form is base64(iv):base64(ciphertext with tag); the base64 alphabet has
            // no colon, so load can split on the first one.
            String value = Base64.encodeToString(iv, Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(encrypted, Base64.NO_WRAP);
            // commit writes synchronously, so the boolean reflects whether the value was
            // persisted; any encryption error above also yields false.
            return prefs.edit().putString(keyFor(host, scheme), value).commit();
        } catch (Exception e) {
            return false;
        }
    }

    public String[] load(String host, String scheme) {
        String value = prefs.getString(keyFor(host, scheme), null);
        if (value == null) return null;
        try {
            String[] parts = value.split(":", 2);
            if (parts.length != 2) return null;
            byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
            byte[] encrypted = Base64.decode(parts[1], Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Any failure returns null: a missing or malformed value, a 128-bit tag that does not
            // verify, or a keystore key that no longer matches the one used by save.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            return Core.unpackCredentials(new String(cipher.doFinal(encrypted), "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    public void delete(String host, String scheme) {
        prefs.edit().remove(keyFor(host, scheme)).commit();
    }

    public void deleteAll() {
        // Keys are copied first so the removals go through one editor without iterating the live
        // map; every entry in this preferences file is removed.
        List<String> keys = new ArrayList<>(prefs.getAll().keySet());
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) editor.remove(key);
        editor.commit();
    }

    public boolean hasAny() {
        // True whenever any entry exists, even one that load can no longer decrypt.
        return !prefs.getAll().isEmpty();
    }

    private SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore has to be loaded with a null parameter before aliases can be queried
        // or entries read.
        keyStore.load(null);
        if (keyStore.containsAlias(ALIAS)) {
            return ((KeyStore.SecretKeyEntry) keyStore.getEntry(ALIAS, null)).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
