/*
 * Shows an introduction as three full-screen images in a ViewPager, and tapping the third image
 * closes the activity. The three views are built once and kept in a list. The adapter adds and
 * removes those same views as pages come into and leave range, so each page object is simply its
 * view. Images are decoded from raw resources in RGB_565 to use less memory than the default
 * format.
 */
package com.lanvitec.intelligenceplus;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 引导页面
 */
public class GuideActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_activity);
        List<View> viewList = new ArrayList<>();
        ImageView guide1 = new ImageView(this);
        guide1.setImageBitmap(getResourcesBitmap(R.drawable.img_guide_01));
        guide1.setScaleType(ImageView.ScaleType.CENTER_CROP);
        viewList.add(guide1);
        ImageView guide2 = new ImageView(this);
        guide2.setImageBitmap(getResourcesBitmap(R.drawable.img_guide_02));
        guide2.setScaleType(ImageView.ScaleType.CENTER_CROP);
        viewList.add(guide2);
        ImageView guide3 = new ImageView(this);
        guide3.setImageBitmap(getResourcesBitmap(R.drawable.img_guide_03));
        guide3.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Only the last page has a click handler, so the guide ends by tapping its final image.
        guide3.setOnClickListener(view -> {
            finish();
        });
        viewList.add(guide3);
        ViewPager viewPager = findViewById(R.id.guide_viewpager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return viewList.size();
            }

            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Reuses the prebuilt view instead of inflating a new one; returning the view
                // itself is what isViewFromObject compares against.
                container.addView(viewList.get(position));
                return viewList.get(position);
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // Detaches the view but keeps it in viewList, so it can be added again when the
                // page comes back into range.
                container.removeView(viewList.get(position));
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
    }

    /**
     * Returns the decoded bitmap, or null when BitmapFactory cannot decode the stream, in which
     * case the ImageView shows nothing.
     */
    private Bitmap getResourcesBitmap(int id) {
        Bitmap bitmap = null;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha; for example, a 1080×1920
        // image takes about 4 MB instead of about 8 MB.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        try {
            InputStream is = getResources().openRawResource(id);
            bitmap = BitmapFactory.decodeStream(is, null, opt);
            is.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return bitmap;
    }
}
