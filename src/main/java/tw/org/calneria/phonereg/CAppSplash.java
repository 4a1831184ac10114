package tw.org.calneria.phonereg;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

import tw.com.valrolin.ys.regapp.Common.CDatabase;
import tw.com.valrolin.ys.regapp.M00_FirstTimeRun.CM00I01_FirstTimeRun;

/**
 * Launcher splash. It prepares the database and the static context, then after at least SPLASHTIME
 * starts the main menu when a hospital ID is saved, or the first-run screen otherwise.
 */
public class CAppSplash
        extends AppCompatActivity {
    //INSTANCE

    public static Context mContext;
    public static SQLiteDatabase mSQLite;

    //Receiver action
    public static String BC_ACTION = null;

    //DB path
    public static String DB_PATH;

    //splash switch value
    private final static int STOPSPLASH = 0;
    //splash time value
    private final static long SPLASHTIME = 2 * 1000;

    //UI
    private Animation animationGone;
    //control
    private int status = 0;

    private String hospitalID = "";

    /**
     * Created on the main thread, so messages are handled there. While status is not 1 it re-posts
     * itself every SPLASHTIME.
     */
    private Handler splashHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {

                case STOPSPLASH:

                    // go to the next step once ready
                    if (CAppSplash.this.status == 1) {
                        goNext();
                    } else {
                        // check again after SPLASHTIME
                        sendEmptyMessageDelayed(STOPSPLASH, SPLASHTIME);
                    }

                    break;

            }
            super.handleMessage(msg);
        }

    };


    //LIFE CYCLE
    //ON CREATE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //use Activity for Splash Image
        setContentView(R.layout.app_splash);

        // gone ActionBar
        getSupportActionBar().hide();

        //check SharedPreferences to set hospitalID
        SharedPreferences settings = getSharedPreferences("USERDATA", Context.MODE_PRIVATE);
        // An empty ID means no hospital was ever chosen, and goNext then takes the first-run path.
        hospitalID = settings.getString("hospitalID", "");
        Log.d("hospitalID[1]", hospitalID);

        //====  Body ====

        //GET PATH
        DB_PATH = getApplicationContext().getFilesDir().getPath();
        mContext = getApplicationContext();

        //INIT DATA BASE
        initDB();
        //LOAD GONE ANIMATION
        animationGone = AnimationUtils.loadAnimation(this, R.anim._alpha_gone);
        //Change status

        status = 1;

        // The action is prefixed with the package name, e.g.
        // "tw.org.calneria.phonereg.action.BC_ACTION".
        BC_ACTION = getApplicationContext().getPackageName() + ".action.BC_ACTION";

        // The delay starts after initDB, so slow database setup lengthens the total splash time.
        Message msg = new Message();
        msg.what = STOPSPLASH;
        splashHandler.sendMessageDelayed(msg, SPLASHTIME);


        animationGone.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                //triggers after the animation starts

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //triggers after the animation ends
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });


    }

    //enter to next Activity
    private void goNext(){

        Log.d("GethospitalID", hospitalID);
        if (hospitalID.equals(""))
        {
            go1stTimeRun();
        }
        else
        {
            goMainMenu();
        }
        // Back from the next screen leaves the app instead of returning to a spent splash.
        finish();
    }

    // A delayed STOPSPLASH still pending when the splash goes away opens no screen.
    @Override
    protected void onDestroy() {
        splashHandler.removeMessages(STOPSPLASH);
        super.onDestroy();
    }

    //main menu

    private void goMainMenu(){

        Bundle bundle = new Bundle();
        // The main menu receives only "hospitalID", not "nowHosp", so it looks the hospital up
        // from preferences.
        bundle.putString("hospitalID", hospitalID);

        Intent intent = new Intent(this, CAppMainMenu.class);
        intent.putExtras(bundle);


        startActivity(intent);
    }


    //go 1ST time Run Activity
    private void go1stTimeRun(){

        Bundle bundle = new Bundle();

        Intent intent = new Intent(this, CM00I01_FirstTimeRun.class);
        intent.putExtras(bundle);

        startActivity(intent);

    }

    //region CHECK DIR.AND CREATE
    private void initDB()
    {
        //get db file path
        String db_Path = this.getDatabasePath(CDatabase.getSQLPath(this)).getParent();

        //create dir
        File dbPath = new File(db_Path);
        Log.d("DB_PATH", db_Path);
        // The database's parent directory is created before the database is opened. mkdir creates
        // only the last level of the path.
        if(!dbPath.exists())
        {
            dbPath.mkdir();
            Log.d("DB", "Folder create");
        }

        //get init db
        mSQLite = CDatabase.getDB();
        CDatabase.initDataBase();

    }

    //endregion
    public static Context getContext() {
        // Null until CAppSplash.onCreate has run in this process.
        return mContext;
    }
}
