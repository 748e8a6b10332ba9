/*
 * Shows one image full screen, loaded by Universal Image Loader from the URL passed in the
 * "photo_detail" extra.
 */
package com.pridanor.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.example.payment.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pridanor.util.ExitUtil;

/**
 * Shows the image at the extra "photo_detail".
 */
public class PhotoDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ExitUtil.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_detail);

        // Runs first because Universal Image Loader must be configured before displayImage is
        // used.
        PhotoActivity.initImageLoader(this);
        ImageLoader.getInstance().displayImage(getIntent().getStringExtra("photo_detail"),
                (ImageView) findViewById(R.id.photo_detail_img));
    }
}
