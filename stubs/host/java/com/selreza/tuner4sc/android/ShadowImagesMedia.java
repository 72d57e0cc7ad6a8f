/*
 * Stand-in for the host's MediaStore.Images.Media.getBitmap, used by the tests and the start: the
 * host's ImageDecoder hands back a blank bitmap for a content address. This decodes the stream
 * that the address's provider opens, as the platform does.
 */
package com.selreza.tuner4sc.android;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

@Implements(MediaStore.Images.Media.class)
public class ShadowImagesMedia {

	@Implementation
	protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
		InputStream input = cr.openInputStream(url);
		if (input == null)
			throw new FileNotFoundException(url.toString());
		Bitmap bitmap = BitmapFactory.decodeStream(input);
		input.close();
		return bitmap;
	}
}
