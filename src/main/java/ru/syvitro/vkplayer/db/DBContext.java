/*
 * Stores music items as rows of the DOWNLOAD table in the PLAYER SQLite database, through a single
 * process-wide instance. A caller gets the instance from getInstance and can add a row, delete
 * rows by title, read all rows back sorted by POSITION, or empty the table. The private DBHelper
 * creates the table when the database file is first opened and drops and recreates it on a version
 * change.
 */
package ru.syvitro.vkplayer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import ru.syvitro.vkplayer.model.MusicItem;

public final class DBContext {
    private Context context;
    private DBHelper dbHelper;
    /**
     * Created lazily without locking. The Context given on the first call is kept for the life of
     * the instance, and the Context arguments of later calls are ignored.
     */
    public static DBContext INSTANCE;

    private DBContext(Context context) {
        this.context = context;
        this.dbHelper = new DBHelper(context);
    }

    public static DBContext getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new DBContext(context);
        }
        return INSTANCE;
    }

    public boolean insertItem(MusicItem item) {
        boolean isInserted = false;

        SQLiteDatabase database    = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(DBHelper.COLUMN_ARTIST, item.getArtist());
        contentValues.put(DBHelper.COLUMN_TITLE ,  item.getTitle());
        // POSITION is filled from the item's _id, and getAllItems copies it back into _id, so this
        // value decides the order of the returned list.
        contentValues.put(DBHelper.COLUMN_POSITION, item.get_id());
        // SQLiteDatabase.insert returns the new row ID, or -1 if the insert failed. Only -1 makes
        // the method return false.
        long result = database.insert(DBHelper.TABLE_NAME, null, contentValues);
        if (result != -1) {
            isInserted = true;
        }

        return isInserted;
    }

    public boolean deleteItem(MusicItem item) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A null title never matches a row
        if (item.getTitle() == null) {
            return false;
        }
        String query = DBHelper.COLUMN_TITLE + "=?";
        // Every row with this exact title is deleted. Two stored items with the same title both
        // go, and the method returns true if at least one row was removed.
        return db.delete(DBHelper.TABLE_NAME, query, new String[]{item.getTitle()}) > 0;
    }

    public List<MusicItem> getAllItems() {
        List<MusicItem> musicList = new ArrayList<MusicItem>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = {DBHelper.COLUMN_ID, DBHelper.COLUMN_ARTIST, DBHelper.COLUMN_TITLE, DBHelper.COLUMN_POSITION};
        // Rows come back in ascending POSITION order. SQLite gives no fixed order among rows with
        // the same POSITION.
        Cursor cursor = db.query(DBHelper.TABLE_NAME, columns, null, null, null, null, "POSITION ASC");
        while (cursor.moveToNext()) {
            MusicItem item = new MusicItem();
            item.setArtist(cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_ARTIST)));
            item.setTitle( cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_TITLE)));
            // The item's _id is set from POSITION, not from the ID primary key.
            item.set_id( cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_POSITION)));
            musicList.add(item);
        }
        cursor.close();
        return musicList;
    }

    public void dropTable() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Dropping and then recreating the table deletes every row while keeping the schema, so
        // later inserts still work.
        db.execSQL(DBHelper.DROP_TABLE);
        db.execSQL(DBHelper.CREATE_TABLE);
    }

    /**
     * A non-static inner class can declare these static fields because each one is a compile-time
     * constant.
     */
    private class DBHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME   = "PLAYER";
        private static final String TABLE_NAME      = "DOWNLOAD";
        private static final String COLUMN_ID       = "ID";
        private static final String COLUMN_ARTIST   = "ARTIST";
        private static final String COLUMN_TITLE    = "TITLE";
        private static final String COLUMN_POSITION = "POSITION";
        private static final int DATABASE_VERSION   = 1;
        private static final String DROP_TABLE      = "DROP TABLE IF EXISTS " + TABLE_NAME;
        private static final String CREATE_TABLE    = "CREATE TABLE " + TABLE_NAME + "("
                                                      + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                      + COLUMN_ARTIST + " VARCHAR(255), "
                                                      + COLUMN_TITLE + " VARCHAR(255), "
                                                      + COLUMN_POSITION + " INTEGER"
                                                      + ")";

        private Context context;

        public DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(DROP_TABLE);
            onCreate(db);
        }
    }
}
