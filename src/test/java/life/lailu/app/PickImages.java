/*
 * Reads photo paths and call options from system properties and serves each photo through the
 * app's FileProvider. It then drives one pickImages call through the permission dialog and the
 * picker and prints what came back: the permissions asked, the picker's action and extras, and
 * then either the rejection message or one line per photo. It asserts nothing, so a rejected call
 * or per-photo errors still let the run pass.
 */
package life.lailu.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: starts the app, calls LifeMapPhotos.pickImages as the page does, grants the
 * permissions that it asks for and answers the picker with the photos given. Not a test of its own;
 * run it as the README says:
 * mvn -q test -Dtest=PickImages -Dphotos=a.jpg,b.jpg -Doptions='{"limit":1}'
 * With no photo given, it cancels the picker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class PickImages {
    @Test
    public void pickImages() throws Exception {
        AppHost host = AppHost.start();
        List<Uri> photos = new ArrayList<>();
        // An unset property splits into one empty string, and the trim check skips it along with
        // blanks between commas. Each path is copied under the app's files dir before the call.
        for (String path : System.getProperty("photos", "").split(",")) {
            if (!path.trim().isEmpty()) {
                photos.add(host.serve(new File(path.trim())));
            }
        }
        // options must be the text of a JSON object, and invalid JSON throws here before anything
        // is called.
        JSONObject options = new JSONObject(System.getProperty("options", "{}"));

        String callbackId = host.call("LifeMapPhotos", "pickImages", options);
        // true grants every permission asked, and those are printed in the order they were asked.
        Intent picker = host.awaitPicker(true);
        System.out.println("permissions asked: " + host.askedPermissions);
        System.out.println("picker opened: " + picker.getAction() + extras(picker.getExtras()));
        if (photos.isEmpty()) {
            host.answerPicker(picker, Activity.RESULT_CANCELED, null);
        } else {
            host.answerPicker(picker, photos.toArray(new Uri[0]));
        }

        JSONObject response = host.awaitResponse(callbackId);
        // A rejection prints its message and ends the run without a failure.
        if (!response.getBoolean("success")) {
            System.out.println("rejected: " + response.getJSONObject("error").getString("message"));
            return;
        }
        JSONArray picked = response.getJSONObject("data").getJSONArray("photos");
        for (int i = 0; i < picked.length(); i++) {
            JSONObject photo = picked.getJSONObject(i);
            // An entry that failed to read has no thumbnail to decode, so it is printed apart.
            if (photo.has("error")) {
                System.out.println("error: " + photo.getString("error") + " uri=" + photo.getString("uri"));
                continue;
            }
            int[] thumb = AppHost.thumbSize(photo);
            // opt prints null for a missing lat or lng, as with gpsSource none, while getString on
            // diagnostics throws if error is absent.
            System.out.println(
                "name=" + photo.getString("name") + " size=" + photo.getLong("size") + " hash=" + photo.getString("hash")
                    + " lat=" + photo.opt("lat") + " lng=" + photo.opt("lng") + " gpsSource=" + photo.getString("gpsSource")
                    + " takenAt=" + photo.getString("takenAt") + " make=" + photo.optString("make")
                    + " model=" + photo.optString("model") + " thumb=" + thumb[0] + "x" + thumb[1]
                    + " thumbBytes=" + photo.getInt("thumbBytes")
                    + " exifError=" + photo.getJSONObject("diagnostics").getString("error")
            );
        }
    }

    /**
     * Lists each extra as a space followed by key=value in the bundle's key order, or nothing when
     * the intent has no extras.
     */
    private static String extras(Bundle extras) {
        StringBuilder out = new StringBuilder();
        if (extras != null) {
            for (String key : extras.keySet()) {
                out.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return out.toString();
    }
}
