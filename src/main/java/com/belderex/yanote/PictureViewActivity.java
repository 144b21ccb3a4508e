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

    private static final String KEY_PICTURE = "key_picture";
    public static final String EXTRA_BITMAP_FULL_NAME = "extra_bitmap_full_name";
    private ImageView mIvPicture;
    private Bitmap mPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_view);
        mIvPicture = (ImageView) findViewById(R.id.ivPicture);

        if (savedInstanceState == null){
            Bundle bundle = getIntent().getExtras();
            // The extra must hold a file path. The file is deleted once loaded, so after
            // recreation the bitmap comes from saved state instead.
            File fileOfPicture = new File(bundle.getString(EXTRA_BITMAP_FULL_NAME));
            mPicture = MixUtils.getBitmapFromFile(fileOfPicture);
            fileOfPicture.delete();
        }
        else{
            mPicture = savedInstanceState.getParcelable(KEY_PICTURE);
        }
        mIvPicture.setImageBitmap(mPicture);

        mIvPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole bitmap goes into the saved state.
        outState.putParcelable(KEY_PICTURE, mPicture);
    }
}
