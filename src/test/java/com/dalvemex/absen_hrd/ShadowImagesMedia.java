// Robolectric host's shadow of MediaStore.Images.Media.getBitmap. Robolectric's own returns a new
// blank bitmap whatever the Uri holds; this one decodes what the Uri holds, as Android does.
// Registered in robolectric.properties, so the tests and the start command both use it.
package com.dalvemex.absen_hrd;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

@Implements(MediaStore.Images.Media.class)
public class ShadowImagesMedia {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
