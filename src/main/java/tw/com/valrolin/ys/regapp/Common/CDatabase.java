/*
 * Opens the app's SQLCipher-encrypted database, whose name and passphrase are held as string
 * resources, and creates the record, reminder and family tables at startup.
 */
package tw.com.valrolin.ys.regapp.Common;

import android.content.Context;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;

import tw.com.valrolin.ys.regapp.BaseClass.CRegRecord;
import tw.com.valrolin.ys.regapp.BaseClass.CRemind;
import tw.com.valrolin.ys.regapp.M1001_Family.BaseClass.CFamily;
import tw.org.calneria.phonereg.CAppSplash;
import tw.org.calneria.phonereg.R;

public class CDatabase {
    public static String  getSQLPass(Context mContext){
        return mContext.getResources().getString(R.string.sqlite_db_pass);
    }

    public static String  getSQLName(Context mContext){
        return mContext.getResources().getString(R.string.sqlite_db_name);
    }

    public static String getSQLPath(Context mContext){
        return mContext.getResources().getString(R.string.sqlite_db_path);
    }

    /**
     * Loads the SQLCipher native libraries before opening, then opens or creates the file in the
     * app's database directory, keyed with the passphrase resource; each call returns a new
     * handle, and nothing here closes it.
     */
    public static SQLiteDatabase getDB(){
        SQLiteDatabase.loadLibs(CAppSplash.mContext);

        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(CAppSplash.mContext.getDatabasePath(CDatabase.getSQLName(CAppSplash.mContext)),CDatabase.getSQLPass(CAppSplash.mContext),null);

        return database;
    }

    /**
     * Creates the tables in a fixed order: registration records, reminders, then family.
     */
    public static void initDataBase(){
        Log.d("--Start--",new Object(){}.getClass().getName() + "\n" + new Object(){}.getClass().getEnclosingMethod().getName());
        CRegRecord.create_RegRecord_Table();
        CRemind.create_Remind_Table();
        CFamily.create_Family_Table();
        Log.d("-- End --",new Object(){}.getClass().getName() + "\n" + new Object(){}.getClass().getEnclosingMethod().getName());
    }
}
