package com.elnovel.choyokhe;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Shows a drawable resource in an image view.
 */
final class ImageLoader {
	static void loadInto(ImageView imageView, Resources resources, int drawableId) {
		imageView.setImageDrawable(resources.getDrawable(drawableId, null));
	}
}
