/*
 * Full-screen viewer for one image out of the list shared through PhotoShower. When the list
 * arrives from the LiveData, it picks the entry at the shared index. Glide then loads that entry
 * as a bitmap into a zoomable view. The touch handlers are attached only after the bitmap is
 * ready. A tap closes the activity, and a long press offers to save the bitmap to the gallery
 * after asking for storage permission.
 */
package tech.evnetor.lib.photoshower.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import java.util.List;

import moe.evnetor.lib.photoshower.R;

import tech.evnetor.lib.photoshower.PhotoShower;

public class PhotoShowerSingleActivity extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must contain a SubsamplingScaleImageView with id imageview, which initView
        // looks up.
        setContentView(R.layout.activity_photoshowersingle);
        initView();
    }

    void initView()
    {
        SubsamplingScaleImageView view = findViewById(R.id.imageview);
        // Opaque black behind the image, in ARGB form (alpha 0xFF).
        view.setBackgroundColor(0xFF000000);
        // If the list has never been set, this observer never runs and the screen stays black.
        // Each new list replaces the shown image.
        PhotoShower.getInstance().getImageUrlList().observe(this, urls -> {
            // The index comes from the shared instance, not the Intent. An index outside the list
            // throws IndexOutOfBoundsException here.
            String url = urls.get(PhotoShower.getInstance().getImageIndex());
            // Glide.with(this) ties the request to this activity's lifecycle, so the callback does
            // not fire after the activity is destroyed.
            Glide.with(this).asBitmap().load(url).into(new SimpleTarget<Bitmap>()
            {
                @Override
                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                {
                    // asBitmap gives a bitmap for any image, the first frame of an animated one.
                    view.setImage(ImageSource.bitmap(bitmap));
                    // The handlers are set only in the load callback, so before the bitmap
                    // arrives, taps and long presses do nothing.
                    view.setOnClickListener(view1 -> PhotoShowerSingleActivity.this.finish());
                    // Builds a fresh confirm dialog on each long press, and saves the already
                    // decoded bitmap rather than downloading it again.
                    view.setOnLongClickListener(view1 -> {
                        AlertDialog dialog = new AlertDialog.Builder(PhotoShowerSingleActivity.this)
                                .setPositiveButton("保存",
                                                   (dialogInterface, i) -> XXPermissions.with(PhotoShowerSingleActivity.this)
                                                           .constantRequest()
                                                           .permission(Permission.Group.STORAGE)
                                                           .request(new OnPermission()
                                                           {
                                                               @Override
                                                               public void hasPermission(List<String> granted, boolean all)
                                                               {
                                                                   // Writes the bitmap into the system image store with
                                                                   // an empty title and description.
                                                                   MediaStore.Images.Media.insertImage(
                                                                           PhotoShowerSingleActivity.this.getContentResolver(),
                                                                           bitmap,
                                                                           "",
                                                                           "");
                                                                   Toast.makeText(PhotoShowerSingleActivity.this,
                                                                                  "图片已保存到相册",
                                                                                  Toast.LENGTH_LONG).show();
                                                               }

                                                               @Override
                                                               public void noPermission(List<String> denied, boolean never)
                                                               {
                                                                   Toast.makeText(PhotoShowerSingleActivity.this,
                                                                                  "未赋予相应权限，图片无法保存",
                                                                                  Toast.LENGTH_LONG).show();
                                                               }
                                                           }))
                                .setNegativeButton("取消",
                                                   (dialog1, which) -> {
                                                       // Dismisses only while the activity is still alive,
                                                       // which avoids touching a window that is being torn
                                                       // down.
                                                       if (!PhotoShowerSingleActivity.this.isFinishing())
                                                           dialog1.dismiss();
                                                   })
                                .setMessage("保存当前图片到相册？")
                                .create();
                        // Showing a dialog for a finishing activity can fail with a bad window
                        // token, so it is skipped then.
                        if (!PhotoShowerSingleActivity.this.isFinishing())
                            dialog.show();
                        // Returning true consumes the long press, so the click listener does not
                        // also fire and close the activity.
                        return true;
                    });
                }
            });
        });
    }
}
