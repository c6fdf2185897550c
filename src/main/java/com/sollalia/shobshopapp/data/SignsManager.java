/*
 * Extracts the bundled sign archive when it is created, then answers where a sign's PNG lives and
 * whether that file exists on disk. One static instance is shared, and getSignPath and hasSign
 * both build on destinationPath.
 */
package com.sollalia.shobshopapp.data;

import android.content.Context;

import com.sollalia.shobshopapp.utils.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The sign images, shipped as assets/signs.zip (one PNG per sign id) and extracted under the app's
 * files dir, which is also the base URL of the map page.
 */
public class SignsManager {

    private static SignsManager self;

    private String destinationPath;

    /**
     * Replaces any earlier instance.
     */
    public static SignsManager newInstance(Context context) {
        // Unzips again on every call, so creating the instance repeatedly repeats the extraction.
        self = new SignsManager(context);
        return self;
    }

    /**
     * Null until newInstance has run.
     */
    public static SignsManager getInstance() {
        return self;
    }

    private SignsManager(Context context) {
        destinationPath = new File(context.getFilesDir(), "signs").getAbsolutePath() + "/";
        try {
            InputStream inputStream = context.getAssets().open("signs.zip");
            IOUtils.unzip(inputStream, destinationPath);
        } catch (IOException e) {
            // A failed open or unzip is only printed; the instance is still created, and hasSign
            // reports on whatever files are on disk.
            e.printStackTrace();
        }
    }

    /**
     * Ends in "/".
     */
    public String getDestinationPath() {
        return destinationPath;
    }

    public boolean hasSign(String id) {
        return new File(getSignPath(id)).isFile();
    }

    public String getSignPath(String id) {
        // For example, id "toilet" gives destinationPath + "toilet.png"; the trailing slash is
        // what makes plain concatenation work.
        return destinationPath + id + ".png";
    }
}
