/*
 * Stores one LocalState by Java serialization in an AtomicFile under the app's private files
 * directory. forAccount picks a separate file per account by naming it after the SHA-256 hex of
 * the account text, which gives 64 hex characters. load falls back to a fresh new-member state
 * when no file exists. save writes the whole object through AtomicFile's start/finish protocol, so
 * a failed write leaves the previous file in place.
 */
package com.zalretix.nativeapp;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class LocalRepository {
    private final AtomicFile file;

    LocalRepository(Context context) {
        this(context, "native-local-v1.bin");
    }

    LocalRepository(Context context, String filename) {
        file = new AtomicFile(new File(context.getFilesDir(), filename));
    }

    static LocalRepository forAccount(Context context, String account) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(account.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF turns a negative byte into its unsigned value, e.g. byte -1
                // becomes 255 and prints "ff", so each byte gives exactly two digits.
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
            }
            return new LocalRepository(context, "native-demo-v3-" + hex + ".bin");
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    LocalState load() throws IOException {
        File primary = file.getBaseFile();
        // AtomicFile keeps a ".bak" copy while writing, and openRead restores from it, so a state
        // counts as existing if either file is present.
        File backup = new File(primary.getPath() + ".bak");
        if (!primary.exists() && !backup.exists()) return LocalState.newMember();
        try (FileInputStream stored = file.openRead(); ObjectInputStream input = new ObjectInputStream(stored)) {
            return (LocalState) input.readObject();
        } catch (ClassNotFoundException | ClassCastException error) {
            throw new IOException("本地数据无法读取", error);
        }
    }

    void save(LocalState state) throws IOException {
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            ObjectOutputStream objectOutput = new ObjectOutputStream(output);
            objectOutput.writeObject(state);
            objectOutput.flush();
            file.finishWrite(output);
        } catch (IOException error) {
            // failWrite runs only when startWrite returned a stream; if startWrite itself threw
            // there is nothing to discard.
            if (output != null) file.failWrite(output);
            throw error;
        }
    }
}
