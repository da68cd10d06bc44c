/*
 * Shows three guide images in a swipeable pager, and opens the main screen when the third image is
 * tapped. The image views are built once in onCreate into a list, and the pager adapter reads that
 * list by position. The adapter adds and removes these same view objects and never creates new
 * ones.
 */
package com.lanvitec.weixinpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.danaopai.app.R;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity {

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_activity);

        List<View> viewList = new ArrayList<>();
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.img_guide_01);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        viewList.add(imageView);

        imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.img_guide_02);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        viewList.add(imageView);

        imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.img_guide_03);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Only the last page takes taps. Finishing here removes the guide from the back stack, so
        // Back does not return to it.
        imageView.setOnClickListener(v -> {
            startActivity(new Intent(this, MainActiviy.class));
            finish();
        });
        viewList.add(imageView);

        ViewPager viewPager = findViewById(R.id.guide_viewpager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return viewList.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
                // instantiateItem returns the view itself as the page key, so an identity check is
                // enough to match a page to its key.
                return view == o;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                container.addView(viewList.get(position));
                return viewList.get(position);
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // Removing the view lets the same view be added again when the pager comes back to
                // this position. A view that still has a parent cannot be added a second time.
                container.removeView(viewList.get(position));
            }
        });
    }

}
