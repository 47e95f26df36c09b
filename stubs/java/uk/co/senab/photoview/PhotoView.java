// Stand-in for PhotoView (uk.co.senab.photoview): an ImageView that shows the whole photo centred
// and scaled to fit. Pinch and double-tap zoom are not part of this stand-in.
package uk.co.senab.photoview;

import android.content.Context;
import android.widget.ImageView;

public class PhotoView extends ImageView {
	/**
	 * Unlike the library, this view has no Context, AttributeSet constructor, so it cannot be
	 * inflated from layout XML.
	 */
	public PhotoView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
	}
}
