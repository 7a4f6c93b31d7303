// Stand-in for the project's fork of android-gif-drawable (the published library needs a native
// library that cannot load on a JVM): the ImageView that shows GifDrawables, inflated from XML.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
