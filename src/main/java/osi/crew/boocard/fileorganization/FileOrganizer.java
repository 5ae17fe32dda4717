package osi.crew.boocard.fileorganization;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import osi.crew.boocard.homeappactivities.undermainactivies.contactsactivity.contact.Contact;
import osi.crew.boocard.models.UserDetails;

/**
 * Reads and writes the app's files. Every path is a full file path, e.g. getFilesDir() + "/" +
 * file name. A JSONObject is stored as its text; other objects through Java serialization. The
 * readers return null when the file is missing or cannot be read back.
 */
public class FileOrganizer {

    private static final String TAG = "FileOrganizer";

    private FileOrganizer() {}

    /**
     * Writes the JSON text of jsonObject to path, replacing the file.
     */
    public static void writeFile(String path, JSONObject jsonObject) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | NullPointerException e) {
            Log.e(TAG, "writeFile: " + path, e);
        }
    }

    /**
     * Writes object to path by Java serialization, replacing the file.
     */
    public static void writeFile(String path, Serializable object) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
            out.writeObject(object);
        } catch (IOException e) {
            Log.e(TAG, "writeFile: " + path, e);
        }
    }

    public static JSONObject readJsonObject(String path) {
        File file = new File(path);
        if (!file.exists()) return null;
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) break;
                read += n;
            }
            return new JSONObject(new String(bytes, 0, read, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "readJsonObject: " + path, e);
            return null;
        }
    }

    public static UserDetails readUserDetailsObject(String path) {
        Object object = readObject(path);
        return object instanceof UserDetails ? (UserDetails) object : null;
    }

    public static Contact readContactObject(String path) {
        Object object = readObject(path);
        return object instanceof Contact ? (Contact) object : null;
    }

    /**
     * Null when the file is missing, corrupt or was written by an older version of the class.
     */
    private static Object readObject(String path) {
        if (!new File(path).exists()) return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
            return in.readObject();
        } catch (Exception e) {
            Log.e(TAG, "readObject: " + path, e);
            return null;
        }
    }
}
