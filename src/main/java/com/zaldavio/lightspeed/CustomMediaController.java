package com.zaldavio.lightspeed;

import android.content.Context;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;

/**
 * The video player's controller. It carries a layout of extra controls that is shown and hidden
 * together with the standard play/seek bar.
 */
public class CustomMediaController extends MediaController {

    private final RelativeLayout extraControls;

    public CustomMediaController(Context context, RelativeLayout extraControls) {
        super(context);
        this.extraControls = extraControls;
        extraControls.setVisibility(View.GONE);
    }

    @Override
    public void show(int timeout) {
        super.show(timeout);
        extraControls.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        super.hide();
        extraControls.setVisibility(View.GONE);
    }
}
