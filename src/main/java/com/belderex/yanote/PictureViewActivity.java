package com.belderex.yanote;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.belderex.yanote.utils.MixUtils;

import java.io.File;

/**
 * Shows one picture full screen. A tap anywhere on it closes the activity.
 */
public class PictureViewActivity extends Activity {

    public static final String EXTRA_BITMAP_FULL_NAME = "extra_bitmap_full_name";
    private ImageView mIvPicture;
    private Bitmap mPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_view);
        mIvPicture = (ImageView) findViewById(R.id.ivPicture);

        Bundle bundle = getIntent().getExtras();
        // The extra must hold a file path. The file is kept until the activity finishes, so
        // after recreation the bitmap is loaded from it again; it is too big for saved state.
        File fileOfPicture = new File(bundle.getString(EXTRA_BITMAP_FULL_NAME));
        mPicture = MixUtils.getBitmapFromFile(fileOfPicture);
        mIvPicture.setImageBitmap(mPicture);

        mIvPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            new File(getIntent().getExtras().getString(EXTRA_BITMAP_FULL_NAME)).delete();
        }
    }
}
