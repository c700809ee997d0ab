/*
 * Opens the SQLite database "GTD" at schema version 6, holding ad state by day, per-platform ad
 * IDs by day and a pay-platform ID by day. Every open and the create path run the same IF NOT
 * EXISTS statements, so a missing table is rebuilt before use. onUpgrade brings older files up to
 * date one column at a time.
 */
package gtd.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class GtdDatabaseHelper extends SQLiteOpenHelper {
    public GtdDatabaseHelper(Context c) {
        // The version must match the last step in onUpgrade, or older files never get the new
        // columns.
        super(c, "GTD", null, 6);
    }

    /**
     * IF NOT EXISTS makes repeat calls harmless, so this can run on every open and inside the
     * version 5 step.
     */
    private static void createTables(SQLiteDatabase d) {
        d.execSQL("CREATE TABLE IF NOT EXISTS AD_STATE(id INTEGER PRIMARY KEY AUTOINCREMENT, ad_state INTEGER, day TEXT)");
        d.execSQL("CREATE TABLE IF NOT EXISTS AD_PLATFORM_ID(id_waps TEXT, id_baidu TEXT, id_taobao TEXT, id_gdt TEXT, id_admob TEXT, id_baidumssp TEXT, day TEXT)");
        d.execSQL("CREATE TABLE IF NOT EXISTS PAY_PLATFORM_ID(id_waps TEXT, day TEXT)");
    }

    @Override
    public final synchronized SQLiteDatabase getReadableDatabase() {
        // The super call may run onCreate or onUpgrade first, so tables are checked after any
        // upgrade.
        SQLiteDatabase d = super.getReadableDatabase();
        createTables(d);
        return d;
    }

    @Override
    public final synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase d = super.getWritableDatabase();
        createTables(d);
        return d;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step applies when the upgrade crosses its version, so skipped versions still get their columns
        if (oldVersion < 2 && newVersion >= 2) {
            try {
                db.execSQL("alter table AD_PLATFORM_ID add id_taobao TEXT");
            } catch (SQLException e) {
                // A failed step is only logged, so the next steps still run.
                e.printStackTrace();
            }
        }
        if (oldVersion < 3 && newVersion >= 3) {
            try {
                db.execSQL("alter table AD_PLATFORM_ID add id_gdt TEXT");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // Upgrading from 3 to 6 runs the steps for 4, 5 and 6 in that order.
        if (oldVersion < 4 && newVersion >= 4) {
            try {
                db.execSQL("alter table AD_PLATFORM_ID add id_admob TEXT");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 5 && newVersion >= 5) {
            try {
                // SQLite can't add a primary key, so AD_STATE is rebuilt; a failure skips the rest.
                db.execSQL("alter table AD_STATE add day TEXT");
                db.execSQL("alter table AD_STATE rename to AD_STATE_OLD");
                createTables(db);
                // The new id column is filled by AUTOINCREMENT for each copied row.
                db.execSQL("insert into AD_STATE(ad_state, day) select ad_state, day from AD_STATE_OLD");
                db.execSQL("drop table AD_STATE_OLD");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 6 && newVersion >= 6) {
            try {
                db.execSQL("alter table AD_PLATFORM_ID add id_baidumssp TEXT");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
