/*
 * A SimpleAdapter whose image binding is overridden to decode drawables from streams. Text and
 * other bindings are left to SimpleAdapter.
 */
package mobi.evnevik.android.fw;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.io.InputStream;
import java.util.List;

import mobi.evnevik.android.fw.resource.AssetLoader;
import mobi.evnevik.android.fw.resource.DrawableLoader;
import mobi.evnevik.android.fw.stat.CommonUtils;

class ImageSimpleAdapter extends SimpleAdapter {
	
	public ImageSimpleAdapter(Context context, List data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
	}
	
	// Loads the image through AssetLoader instead of treating the value as a resource id
	@Override
	public void setViewImage(ImageView v, String value) {		
		// If the value is empty or the stream cannot be opened, setImageDrawable is never called.
		// A recycled row can then keep the image it showed before.
		if (!TextUtils.isEmpty(value)) {	
			InputStream is = AssetLoader.openStream(v.getContext(), value);
			if(is != null) {
				Drawable img = DrawableLoader.decodeDrawable(v.getContext(), is);
				// The stream is closed right after decoding and before the drawable is set, so it
				// is not held for the life of the view.
				CommonUtils.closeQuietly(is);
				v.setImageDrawable(img);
			}
		}
	}

}
