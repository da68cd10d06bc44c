/*
 * Launches a full-screen image viewer and hands it its data through a shared instance instead of
 * Intent extras. The caller passes a URL list and a start index to show or showSingle. Each method
 * stores both here, then starts the pager activity or the single-image activity with a scale-up
 * animation. Those activities observe imageUrlList and read imageIndex when the list arrives. So
 * the index must be stored before the list.
 */
package tech.evnetor.lib.photoshower;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.lifecycle.MutableLiveData;

import java.util.List;

import tech.evnetor.lib.photoshower.view.PhotoShowerSingleActivity;
import tech.evnetor.lib.photoshower.view.PhotoShwoerActivity;

public class PhotoShower
{
    /**
     * The one shared object the viewer activities reach through getInstance, so the state set here
     * is visible to them.
     */
    private static PhotoShower INSTANCE = new PhotoShower();

    public static PhotoShower getInstance()
    {
        return INSTANCE;
    }

    /**
     * Observed by the viewer activities; LiveData keeps the latest list and delivers it to an
     * observer once that observer's activity is started.
     */
    MutableLiveData<List<String>> imageUrlList = new MutableLiveData<>();

    public MutableLiveData<List<String>> getImageUrlList()
    {
        return imageUrlList;
    }

    public void setImageUrlList(List<String> list)
    {
        // setValue must run on the main thread and notifies active observers synchronously.
        imageUrlList.setValue(list);
    }

    int imageIndex = 0;

    public int getImageIndex()
    {
        return imageIndex;
    }

    public void setImageIndex(int imageIndex)
    {
        this.imageIndex = imageIndex;
    }

    public void show(final Activity activity, List<String> list, int startIndex)
    {
        // The index is stored before the list, because setting the list can synchronously run an
        // already active observer that reads the index.
        setImageIndex(startIndex);
        setImageUrlList(list);
        Intent intent = new Intent(activity, PhotoShwoerActivity.class);
        // Lets the viewer start as a new task, for callers that are not in the activity's own
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 启动Activity
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        int width = outSize.x;
        int height = outSize.y;
        // The animation grows from a zero-size rectangle offset by half the display size, e.g.
        // 540,960 on a 1080x1920 display.
        ActivityCompat.startActivity(activity, intent, ActivityOptionsCompat
                .makeScaleUpAnimation(new View(activity), width / 2, height / 2, 0, 0).toBundle());
    }

    /**
     * Same steps as show, but it opens the single-image activity, which displays only the image at
     * startIndex.
     */
    public void showSingle(final Activity activity, List<String> list, int startIndex)
    {
        setImageIndex(startIndex);
        setImageUrlList(list);
        Intent intent = new Intent(activity, PhotoShowerSingleActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 启动Activity
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        int width = outSize.x;
        int height = outSize.y;
        ActivityCompat.startActivity(activity, intent, ActivityOptionsCompat
                .makeScaleUpAnimation(new View(activity), width / 2, height / 2, 0, 0).toBundle());
    }
}
