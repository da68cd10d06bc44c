package moe.evnetor.hoshiimiki;

import android.app.Activity;
import android.content.Intent;

import com.lanvitec.metis.view.fullscreenplayer.FullScreenPlayerActivity;
import com.lanvitec.metis.view.fullscreenplayer.PlayerPublicData;

import java.io.File;

/**
 * Plays a downloaded file in FullScreenPlayerActivity.
 */
public class HoshiiMiki {

    private static HoshiiMiki INSTANCE = new HoshiiMiki();

    public static HoshiiMiki getInstance() {
        return INSTANCE;
    }

    /**
     * The player reads the title and path from PlayerPublicData; its title bar counts down anew.
     */
    public void playOnActivity(Activity activity, String title, File file) {
        PlayerPublicData.PLAYER_TITLE = title;
        PlayerPublicData.PLAYER_FILE_PATH = file.getPath();
        PlayerPublicData.ShowTime = 2000;
        activity.startActivity(new Intent(activity, FullScreenPlayerActivity.class));
    }
}
