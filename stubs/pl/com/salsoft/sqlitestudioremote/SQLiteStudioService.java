package pl.com.salsoft.sqlitestudioremote;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the SQLiteStudio remote database server (a desktop tool's debug link, served by
 * no registry): start() starts nothing and logs that.
 */
public class SQLiteStudioService {

    private static final SQLiteStudioService INSTANCE = new SQLiteStudioService();

    public static SQLiteStudioService instance() {
        return INSTANCE;
    }

    public void start(Context context) {
        Log.i("SQLiteStudioService", "stand-in: no remote database server is started for " + context.getPackageName());
    }
}
