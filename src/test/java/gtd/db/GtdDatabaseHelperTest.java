/*
 * Tests, under Robolectric, the schema that GtdDatabaseHelper creates or upgrades in the database
 * file named GTD. Each test either opens a fresh helper or first writes a version 1 file with
 * oldDatabase. It then checks the version, the column order read through columns, and which rows
 * survive.
 */
package gtd.db;

import static android.database.DatabaseUtils.longForQuery;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GtdDatabaseHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads the column names from the cursor of a full-table query, so they come back in declared
     * order. That order shows whether a column was appended by an upgrade or created along with
     * the rest.
     */
    private static String columns(SQLiteDatabase d, String table) {
        try (Cursor c = d.rawQuery("SELECT * FROM " + table, null)) {
            return String.join(",", c.getColumnNames());
        }
    }

    /**
     * Builds a version 1 file whose AD_STATE table has one row holding 7 and no id or day column,
     * plus an AD_PLATFORM_ID table with the given columns. It closes the file so the helper opens
     * it afresh.
     */
    private void oldDatabase(String platformColumns) {
        SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("GTD"), null);
        d.execSQL("CREATE TABLE AD_STATE(ad_state INTEGER)");
        d.execSQL("INSERT INTO AD_STATE VALUES(?)", new Object[] {7});
        d.execSQL("CREATE TABLE AD_PLATFORM_ID(" + platformColumns + ")");
        d.setVersion(1);
        d.close();
    }

    @Test
    public void freshInstallHasFullSchemaAndKeepsRows() {
        SQLiteDatabase d = new GtdDatabaseHelper(context).getWritableDatabase();
        assertEquals(6, d.getVersion());
        assertEquals("id_waps,id_baidu,id_taobao,id_gdt,id_admob,id_baidumssp,day", columns(d, "AD_PLATFORM_ID"));
        assertEquals("id_waps,day", columns(d, "PAY_PLATFORM_ID"));
        d.execSQL("INSERT INTO AD_STATE(ad_state, day) VALUES(?, ?)", new Object[] {5, "2026-12-16"});
        // Only one row was inserted, so finding it under id 1 shows the id is assigned
        // automatically.
        assertEquals(5, longForQuery(d, "SELECT ad_state FROM AD_STATE WHERE id = ? AND day = ?",
                new String[] {"1", "2026-12-16"}));
    }

    @Test
    public void upgradeFromVersion1AddsEachStepsColumnsAndKeepsRows() {
        oldDatabase("id_waps TEXT, id_baidu TEXT, day TEXT");
        SQLiteDatabase d = new GtdDatabaseHelper(context).getReadableDatabase();
        assertEquals(6, d.getVersion());
        // The version 1 row still holds 7 and now has id 1 and a NULL day, so the upgrade adds
        // these columns without losing data.
        assertEquals(7, longForQuery(d, "SELECT ad_state FROM AD_STATE WHERE id = 1 AND day IS NULL", null));
        assertEquals("id_waps,id_baidu,day,id_taobao,id_gdt,id_admob,id_baidumssp", columns(d, "AD_PLATFORM_ID"));
        assertEquals("id_waps,day", columns(d, "PAY_PLATFORM_ID"));
    }

    @Test
    public void failingUpgradeStepIsLoggedAndLaterStepsStillRun() {
        oldDatabase("id_waps TEXT, id_taobao TEXT");
        SQLiteDatabase d = new GtdDatabaseHelper(context).getWritableDatabase();
        // The existing id_taobao column makes the step that adds it fail, yet id_gdt, id_admob and
        // id_baidumssp are still appended. id_baidu and day are not added.
        assertEquals("id_waps,id_taobao,id_gdt,id_admob,id_baidumssp", columns(d, "AD_PLATFORM_ID"));
    }

    @Test
    public void droppedTableIsRecreatedOnNextOpen() {
        GtdDatabaseHelper helper = new GtdDatabaseHelper(context);
        helper.getWritableDatabase().execSQL("DROP TABLE AD_STATE");
        // After a table is dropped, the next call to getReadableDatabase or getWritableDatabase
        // returns it rebuilt with its full columns.
        assertEquals("id,ad_state,day", columns(helper.getReadableDatabase(), "AD_STATE"));
        helper.getReadableDatabase().execSQL("DROP TABLE PAY_PLATFORM_ID");
        assertEquals("id_waps,day", columns(helper.getWritableDatabase(), "PAY_PLATFORM_ID"));
    }
}
