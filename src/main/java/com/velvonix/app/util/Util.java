/*
 * Every screen reads and writes the same static fields, with no locking, so a reader sees whatever
 * was assigned last; MyApplaction fills timeModel at start-up. The file helpers all resolve names
 * under BasePath: saveBitmap2file writes a JPEG there and base64Encode reads a file of the same
 * name back, so a signature saved by the one-argument save is read by the no-argument encode. The
 * text helpers turn missing or "null" JSON values into empty strings, so callers can join them
 * into labels and subjects without null checks.
 */
package com.velvonix.app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.velvonix.app.listener.FragmentChangeListener;
import com.velvonix.app.model.Delivery;
import com.velvonix.app.model.TimeModel;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * State shared by the screens (session, current load, delivery and question set) and small
 * helpers for files, text and mail.
 */
public class Util {

    public static DatabaseManager databaseManager;
    /**
     * Empty, not null, when no session is held; the tests expect "" again after close load and
     * after log out.
     */
    public static String token = "";
    public static JSONObject user;
    public static JSONObject tempLoad;
    public static JSONObject tempQuestList;
    public static Delivery tempDelivery;
    public static int sodID;
    public static int checklistID;
    public static boolean isPickUp;
    /**
     * Set by PaintView on every touch and cleared by PaintView.clear.
     */
    public static boolean isDraw;
    public static boolean isQuestions;
    /**
     * False while an offline upload is running; the next upload and the deliveries refresh wait.
     */
    public static boolean enableWrite = true;
    /**
     * The tests set this false to hold back the queued upload and wait for it to turn false once
     * the queue has been sent.
     */
    public static boolean hasData = false;
    public static TimeModel timeModel;
    /**
     * Built once when the class loads and ends in '/', so file names are appended directly, e.g.
     * SIGNATURE_FILE gives ".../Signon/signature.jpg".
     */
    public static String BasePath = Environment.getExternalStorageDirectory() + "/Signon/";
    /**
     * Also fixed at class load from APIManager.BASE_URL, so a later change to BASE_URL does not
     * reach it.
     */
    public static String downloadNewVersionURL = APIManager.BASE_URL + "/Apps/Signon.apk";
    public static String checklistIssuesQuestion;

    private static final String SIGNATURE_FILE = "signature.jpg";

    /**
     * Returns "" while no user is held, so email subjects and labels never show "null".
     */
    public static String getUserName() {
        return user == null ? "" : user.optString("LoginName", "");
    }

    /**
     * Falls back to "0" if the package lookup throws.
     */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * MD5 of the text as lower-case hex, the form the login request carries the password in.
     */
    public static String encrypt(String text) {
        // Each of the 16 digest bytes becomes two hex digits, so a successful call gives 32
        // characters; %02x on a negative byte such as -1 prints "ff", not a minus sign. Any
        // exception, including a null text, gives "".
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static void printLog(String message) {
        Log.d("Signon", message);
    }

    /**
     * label + value, or "" when the value is missing, empty, "null" or "0".
     */
    public static String getDisplayString(JSONObject json, String key, String label) {
        // Example: value "9" with label "Dry Pallets: " gives "Dry Pallets: 9", while a value of
        // "0" or a missing key gives "", so zero counts are not shown.
        String value = getString(json, key);
        return value.isEmpty() || value.equals("0") ? "" : label + value;
    }

    public static String getString(JSONObject json, String key) {
        // optString turns a JSON null into the text "null", which is mapped to "" here together
        // with a missing key or a null object.
        String value = json == null ? "" : json.optString(key, "");
        return value.equals("null") ? "" : value;
    }

    public static void saveBitmap2file(Bitmap bitmap) {
        saveBitmap2file(bitmap, SIGNATURE_FILE);
    }

    public static void saveBitmap2file(Bitmap bitmap, String name) {
        // Creates the folder before the first write; if it cannot be made, the stream below throws
        // and the exception is only printed.
        new File(BasePath).mkdirs();
        // The stream is closed by try-with-resources. A failed write is only printed, so a later
        // base64Encode of the same name returns "" rather than reporting an error.
        try (FileOutputStream out = new FileOutputStream(BasePath + name)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String base64Encode() {
        return base64Encode(SIGNATURE_FILE);
    }

    public static String base64Encode(String name) {
        try {
            // NO_WRAP keeps the Base64 text on one line, with no line breaks inside a JSON value.
            // The whole file is read into memory, and a missing or unreadable file gives "".
            return Base64.encodeToString(Files.readAllBytes(new File(BasePath + name).toPath()), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    public static void openFile(Context context, File file) {
        String name = file.getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
        context.startActivity(intent);
    }

    public static String getEmailSubject(String key) {
        // Example: key "Breakdown", user driver1 and load L100 give "Breakdown - driver1 - Load
        // L100 - " followed by the current day and time in dd/MM/yyyy HH:mm.
        String loadNo = tempLoad == null ? "" : tempLoad.optString("LoadNo", "");
        return key + " - " + getUserName() + " - Load " + loadNo + " - "
                + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
    }

    /**
     * Opens the mail app for the report with request code 101; MainActivity logs the driver out on
     * its result after a start-of-day issue.
     */
    public static void OpenEmailBox(Context ctx, String subject, boolean withPhoto, ProgressDialog dialog, boolean back, FragmentChangeListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // With a photo, the intent is typed as a JPEG and carries tempIssuesImage.jpg from
        // BasePath as its stream.
        intent.setType(withPhoto ? "image/jpeg" : "text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (withPhoto) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(BasePath + "tempIssuesImage.jpg")));
        }
        // The progress dialog is closed before the mail app takes over, so it is not left showing
        // when the app comes back.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        ((Activity) ctx).startActivityForResult(intent, 101);
        // The screen is popped straight after the mail app starts, so the user returns to the
        // previous screen, not to the report form.
        if (back && listener != null) {
            listener.changeFragment(FragmentType.PopBack);
        }
    }
}
