// Stand-in for the multi-image-selector picker library (me.nereo.multi_image_selector): a builder that starts the small picker activity below.
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;

/**
 * Builds the picker's options and starts {@link MultiImageSelectorActivity} for a result. The
 * chosen paths come back in the string-list extra {@link MultiImageSelectorActivity#EXTRA_RESULT}.
 */
public class MultiImageSelector {
    private boolean showCamera = false;
    private int count = 1;
    private boolean single = false;

    private MultiImageSelector() {
    }

    public static MultiImageSelector create() {
        return new MultiImageSelector();
    }

    public MultiImageSelector showCamera(boolean show) {
        showCamera = show;
        return this;
    }

    public MultiImageSelector count(int count) {
        this.count = count;
        return this;
    }

    public MultiImageSelector single() {
        single = true;
        return this;
    }

    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, showCamera);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_COUNT, count);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SINGLE, single);
        activity.startActivityForResult(intent, requestCode);
    }
}
