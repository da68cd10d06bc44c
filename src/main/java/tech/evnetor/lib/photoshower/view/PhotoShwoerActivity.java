/*
 * Full-screen pager viewer for the list shared through PhotoShower. When the list arrives from the
 * LiveData, it creates one zoomable view per URL and appends it to viewList. It then starts a
 * Glide bitmap load for each view and jumps the pager to the shared index. The adapter serves
 * pages straight from viewList, so the list and the adapter must change together, with
 * notifyDataSetChanged after each change. Each page closes the activity on tap, and on long press
 * it offers to save its bitmap after a storage permission request.
 */
package tech.evnetor.lib.photoshower.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import java.util.ArrayList;
import java.util.List;

import moe.evnetor.lib.photoshower.R;

import tech.evnetor.lib.photoshower.PhotoShower;

public class PhotoShwoerActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoshower);
        initView();
    }

    /**
     * One view per URL, in list order; the adapter's page positions are indexes into this list.
     */
    List<View> viewList = new ArrayList<>();
    PagerAdapter pagerAdapter;

    void initView()
    {
        ViewPager pager = findViewById(R.id.viewpager);
        PagerAdapter adapter = new PagerAdapter()
        {
            @Override
            public int getCount()
            {
                // The page count is read live from viewList, so the pager only sees added views
                // after notifyDataSetChanged.
                return viewList.size();
            }

            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position)
            {
                // The page object is the view itself, which isViewFromObject relies on.
                container.addView(viewList.get(position));
                return viewList.get(position);
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
            {
                // Removes the view from the pager but keeps it in viewList, so it can be added
                // again when the user swipes back.
                container.removeView(viewList.get(position));
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object o)
            {
                // Identity check, matching the view that instantiateItem returned as the page key.
                return view == o;
            }
        };
        pager.setAdapter(adapter);
        pager.setBackgroundColor(0xFF000000);
        // Runs once the activity is started and again for each later list; each run appends views
        // and does not clear viewList first.
        PhotoShower.getInstance().getImageUrlList().observe(this, urls -> {
            for (String url : urls)
            {
                // The view is created and queued right away, before its image loads, so page order
                // follows URL order and not load completion order.
                SubsamplingScaleImageView view = new SubsamplingScaleImageView(this);
                // The loads run independently. Each callback captures its own view, so whichever
                // image finishes first fills only its own page.
                Glide.with(this).asBitmap().load(url).into(new SimpleTarget<Bitmap>()
                {
                    @Override
                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                    {
                        // asBitmap gives a bitmap for any image, the first frame of an animated one.
                        view.setImage(ImageSource.bitmap(bitmap));
                        // The handlers are set only after the bitmap arrives, so a page that is
                        // still loading ignores taps and long presses.
                        view.setOnClickListener(view1 -> PhotoShwoerActivity.this.finish());
                        view.setOnLongClickListener(view1 -> {
                            // Each page's dialog saves that page's own bitmap, captured by this
                            // callback.
                            AlertDialog dialog = new AlertDialog.Builder(PhotoShwoerActivity.this)
                                    .setPositiveButton("保存",
                                                       (dialogInterface, i) -> XXPermissions.with(PhotoShwoerActivity.this)
                                                               .constantRequest()
                                                               .permission(Permission.Group.STORAGE)
                                                               .request(new OnPermission()
                                                               {
                                                                   @Override
                                                                   public void hasPermission(List<String> granted, boolean all)
                                                                   {
                                                                       // Stores the bitmap in the system image store with
                                                                       // an empty title and description.
                                                                       MediaStore.Images.Media.insertImage(PhotoShwoerActivity.this.getContentResolver(),
                                                                                                           bitmap,
                                                                                                           "",
                                                                                                           "");
                                                                       Toast.makeText(PhotoShwoerActivity.this,
                                                                                      "图片已保存到相册",
                                                                                      Toast.LENGTH_LONG).show();
                                                                   }

                                                                   @Override
                                                                   public void noPermission(List<String> denied, boolean never)
                                                                   {
                                                                       Toast.makeText(PhotoShwoerActivity.this,
                                                                                      "未赋予相应权限，图片无法保存",
                                                                                      Toast.LENGTH_LONG).show();
                                                                   }
                                                               }))
                                    .setNegativeButton("取消",
                                                       (dialog1, which) -> {
                                                           // Dismisses only while the activity is still alive,
                                                           // which avoids a window that is being torn down.
                                                           if (!PhotoShwoerActivity.this.isFinishing())
                                                               dialog1.dismiss();
                                                       })
                                    .setMessage("保存当前图片到相册？")
                                    .create();
                            // Showing a dialog for a finishing activity can fail with a bad window
                            // token, so it is skipped then.
                            if (!PhotoShwoerActivity.this.isFinishing())
                                dialog.show();
                            // Consumes the long press so the click listener does not also run and
                            // close the viewer.
                            return true;
                        });
                    }
                });
                viewList.add(view);
            }
            // Needed so the pager re-reads getCount. Without it, the new views would not appear.
            adapter.notifyDataSetChanged();
            // Called after the count is updated. ViewPager clamps an out-of-range index, e.g.
            // index 5 with 3 URLs shows page 2.
            pager.setCurrentItem(PhotoShower.getInstance().getImageIndex());
        });
    }
}
