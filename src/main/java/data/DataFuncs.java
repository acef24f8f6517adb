/*
 * Wraps one SQLiteDatabase with helpers that read a single scalar from a query, run inserts,
 * updates and deletes that report success as a boolean, and write rows for catalog and inventory
 * tables. Most writers fill the shared cv field and pass it to ExecuteInsertSql or
 * ExecuteUpdateSql, so every writer clears cv first and no two writers may run at once on the same
 * instance. The Insert...Inventory methods open a transaction, add a GeneralDocs header, read its
 * _id back with getUniqueTableID, and add a child row keyed by general_id. They return that id, or
 * 0 after rolling back.
 */
package data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Callers pass in an open database; Close closes it, and the instance is of no further use after
 * that.
 */
public class DataFuncs {
    public SQLiteDatabase mDataBase;
    /**
     * Scratch values shared by the writer methods below; its contents last only until the next
     * method clears it.
     */
    private final ContentValues cv = new ContentValues();
    public DataFuncs(SQLiteDatabase db){
        mDataBase = db;

    }

    public void Close(){
        mDataBase.close();
    }

    public Cursor getCursor(String query){
        return mDataBase.rawQuery(query, null);
    }

    /**
     * Returns the first column of the first row. It returns "" both when the query yields no row
     * and when anything throws, so callers cannot tell an empty value from a failure.
     */
    public String getStringValue(String sqlQuery, String[] values){
        try {
            Cursor res = mDataBase.rawQuery(sqlQuery, values);
            String val = "";
            if (res.moveToFirst())
                val = res.getString(0);
            res.close();
            return val;
         }catch (Exception ex){
            return "";
        }
    }

    /**
     * The cv parameter hides the field of the same name, so callers may pass their own values or
     * the shared field. insertOrThrow raises SQLiteException on a constraint failure, and that is
     * turned into false here.
     */
    public boolean ExecuteInsertSql(String table, ContentValues cv){

        try {
            mDataBase.insertOrThrow(table, null, cv);

        }catch (SQLiteException ex){
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * update returns the count of changed rows and not -1, so an update that matches no row still
     * returns true; only an SQLiteException gives false. A null whereClause updates every row.
     */
    public boolean ExecuteUpdateSql(String table, ContentValues cv, String whereClause){
        int rows;
        try {
            rows = mDataBase.update(table, cv, whereClause, null);
        }catch (SQLiteException ex){
            ex.printStackTrace();
            return false;
        }
        return rows != -1;
    }

    /**
     * A null where deletes every row of the table; as with updates, deleting zero rows still
     * counts as success.
     */
    public boolean ExecuteDeleteSql(String table, String where, String[] whereargs){
        int rows;
        try {
            rows = mDataBase.delete(table, where, whereargs);
        }catch (SQLiteException ex){
            ex.printStackTrace();
            return false;
        }
        return rows != -1;
    }

    /**
     * Returns 0 when there is no row and -1 on any exception. A query that legitimately yields -1
     * or 0 looks the same as these cases.
     */
    public int getIntegerValue(String sqlQuery, String[] values){
        try{
            Cursor cursor = mDataBase.rawQuery(sqlQuery, values);
            int value = 0;
            if(cursor.moveToFirst()) {
                value = cursor.getInt(0);
            }
            cursor.close();
            return value;
        }catch (Exception ex){
            return -1;
        }
    }

    /**
     * Reads MAX(_id) and returns it; the insert methods call it right after inserting a
     * GeneralDocs row and treat the result as that row's id. For example, if the highest _id was
     * 41 before the insert, the new header gets 42 and 42 is returned.
     */
    public int getUniqueTableID(String tableName){
        try{
            Cursor cursor = mDataBase.query(tableName, new String[]{"MAX(_id)"}, null, null, null, null, null);
            int value = 0;
            if(cursor.moveToFirst()) {
                value = cursor.getInt(0);
            }
            cursor.close();
            return value;
        }catch (Exception ex){
            return -1;
        }
    }

    public double getDoubleValue(String sqlQuery, String[] values){
        try{
            Cursor cursor = mDataBase.rawQuery(sqlQuery, values);
            double value = 0;
            if(cursor.moveToFirst()) {
                value = cursor.getDouble(0);
            }
            cursor.close();
            return value;
        }catch (Exception ex){
            return -1;
        }
    }

    /**
     * On failure this ends a transaction without marking it successful, so the caller must already
     * have called beginTransaction, and the caller's pending work is rolled back with it.
     */
    public boolean DeleteTableData(String table){

        // delete old data
        if (!ExecuteDeleteSql(table, null, null)) {
            mDataBase.endTransaction();
            return false;
        }
        return true;
    }


    /**
     * Returns the update result directly: true even when no params row has this name, because
     * ExecuteUpdateSql counts zero rows as success.
     */
    public boolean setParamValue(String PName, String PValue){
        ContentValues CV = new ContentValues();
        CV.put("value", PValue);
        // quotes in the name are doubled so it stays a single SQL literal
        if (ExecuteUpdateSql("params", CV, "name='" + String.valueOf(PName).replace("'", "''") + "'")){
            return true;
        } else {
            return false;
        }
    }

    public String getParamValue(String name){
        // SQLite table names are case-insensitive, so Params here and params in setParamValue
        // reach the same table; a missing name yields "".
        return getStringValue("select value from Params where name=? limit 1", new String[] {name});
    }

    public ArrayList<HashMap<String, String>> getPriceTypes(){

        ArrayList<HashMap<String,String>> PriceList = new ArrayList<>();
        // Skips the one price row with that fixed name; each remaining row becomes a map with keys
        // id and name, both kept as strings.
        Cursor cursor = getCursor("SELECT _id,name FROM prices WHERE name != 'მინ ფასი'");
        if (cursor.moveToFirst()) {
            do {
                HashMap<String,String> map = new HashMap<>();
                map.put("id",cursor.getString(0));
                map.put("name",cursor.getString(1));
                PriceList.add(map);
            } while(cursor.moveToNext());
        }
        cursor.close();

        return PriceList;
    }

    public boolean InsertProductGroups(int _id, String name, int parentId, String path){
        cv.clear();
        cv.put("_id", _id);
        cv.put("name", name);
        cv.put("parent_id", parentId);
        cv.put("path", path);
        return ExecuteInsertSql("ProductGroups", cv);
    }

    public boolean InsertProducts(int _id, String name, String unit_name, int group_id, String code, Integer plucode, String path, Double rest){
        cv.clear();
        cv.put("_id", _id);
        cv.put("name", name);
        cv.put("unit_name", unit_name);
        cv.put("group_id", group_id);
        cv.put("code", code);
        cv.put("plu_code", plucode);
        cv.put("path", path);
        cv.put("rest", rest);
        return ExecuteInsertSql("Products", cv);
    }

    /**
     * Keeps a single company row: when exactly one row exists, it updates it with a null where,
     * which touches all rows. With zero rows, or with two or more, it inserts a new row.
     */
    public boolean InsertCompany(String name, String code, String phone, String address){
        cv.clear();
        cv.put("name", name);
        cv.put("code", code);
        cv.put("phone", phone);
        cv.put("address", address);

        // getIntegerValue gives -1 if the count query throws, which also leads to the insert
        // branch.
        if (getIntegerValue("SELECT COUNT(*) FROM Company", null) == 1) {
            return ExecuteUpdateSql("Company", cv, null);
        } else {
            return ExecuteInsertSql("Company", cv);
        }
    }

    public boolean InsertCustomers(int _id, String name, String code, String address, int discount, int price_id, String path){
        cv.clear();
        cv.put("_id", _id);
        cv.put("name", name);
        cv.put("code", code);
        cv.put("address", address);
        cv.put("discount", discount);
        cv.put("price_id", price_id);
        cv.put("path", path);
        return ExecuteInsertSql("Customers", cv);
    }

    public boolean InsertProductsBarcodes(int product_id, String barcode){
        cv.clear();
        cv.put("product_id", product_id);
        cv.put("barcode", barcode);
        return ExecuteInsertSql("ProductsBarcodes", cv);
    }

    public boolean InsertProductsPrices(int product_id, int price_id, double val){
        cv.clear();
        cv.put("product_id", product_id);
        cv.put("price_id", price_id);
        cv.put("val", val);
        return ExecuteInsertSql("ProductPrices", cv);
    }

    public boolean InsertPrices(int _id, String name, Double val){
        cv.clear();
        cv.put("_id", _id);
        cv.put("name", name);
        cv.put("val", val);
        return ExecuteInsertSql("Prices", cv);
    }

    public boolean UpdateParam(String name, String value){
        cv.clear();
        cv.put("value", value);
        // quotes in the name are doubled so it stays a single SQL literal
        return ExecuteUpdateSql("Params", cv, "name='" + String.valueOf(name).replace("'", "''") + "'");
    }

    public boolean InsertStores(int _id, String name, String address){
        cv.clear();
        cv.put("_id", _id);
        cv.put("name", name);
        cv.put("address", address);
        return ExecuteInsertSql("Stores", cv);
    }
    
    public boolean InsertCashes(int _id, String name){
        cv.clear();
        cv.put("_id", _id);
        cv.put("name", name);
        return ExecuteInsertSql("Cashes", cv);
    }

    public boolean InsertSubCodes(int _id, String name){
        cv.clear();
        cv.put("_id", _id);
        cv.put("name", name);
        return ExecuteInsertSql("SubCodes", cv);
    }

    public boolean InsertDepartments(int _id, String name){
        cv.clear();
        cv.put("_id", _id);
        cv.put("name", name);
        return ExecuteInsertSql("Departments", cv);
    }

    public boolean InsertStaffs(int _id, String name){
        cv.clear();
        cv.put("_id", _id);
        cv.put("name", name);
        return ExecuteInsertSql("Staffs", cv);
    }

    /**
     * Only purpose is changed; _id is concatenated into the where text, so it needs no quoting as
     * a number.
     */
    public boolean UpdateInventory(String purpose, long _id){
        cv.clear();
        cv.put("purpose", purpose);
        return ExecuteUpdateSql("GeneralDocs", cv, "_id=" + _id);
    }

    /**
     * Runs two updates: one on the header, found by _id, and one on the SetInventories row, found
     * by general_id. The return value reflects only the second update.
     */
    public boolean UpdateSetInventory(String purpose, int staff_id, int storeId, long _id){
        cv.clear();
        cv.put("purpose", purpose);
        cv.put("store_id", storeId);
        ExecuteUpdateSql("GeneralDocs", cv, "_id=" + _id);
        cv.clear();
        cv.put("staff_id", staff_id);
        return ExecuteUpdateSql("SetInventories", cv, "general_id=" + _id);
    }

    /**
     * The delete runs inside its own transaction; endTransaction without setTransactionSuccessful
     * rolls it back when the delete reports failure.
     */
    public boolean DeleteDoc(long generalId){
        mDataBase.beginTransaction();
        if(!ExecuteDeleteSql("GeneralDocs", "_id="+generalId, null)){
            mDataBase.endTransaction();
            return false;
        }
        mDataBase.setTransactionSuccessful();
        mDataBase.endTransaction();
        return true;
    }

    /**
     * Returns the new GeneralDocs _id, or 0 if either insert fails, in which case both inserts are
     * rolled back. The id lookup runs inside the same transaction as the insert, so it sees the
     * new row.
     */
    public int InsertInventory(String purpose, String tDate, int storeId, int docStaffId, int groupId) {
        cv.clear();
        // cv is cleared before the transaction starts and again before the child row, so no header
        // column reaches the Inventories insert.
        mDataBase.beginTransaction();

        cv.put("purpose", purpose);
        cv.put("tdate", tDate);
        cv.put("store_id", storeId);
        cv.put("staff_id", docStaffId);

        int generalId;
        if(ExecuteInsertSql("GeneralDocs", cv)){
            generalId = getUniqueTableID("GeneralDocs");
        }else {
            mDataBase.endTransaction();
            return 0;
        }

        cv.clear();
        cv.put("general_id", generalId);
        cv.put("group_id", groupId);

        if(!ExecuteInsertSql("Inventories", cv)) {
            mDataBase.endTransaction();
            return 0;
        }

        mDataBase.setTransactionSuccessful();
        mDataBase.endTransaction();
        return generalId;

    }

    /**
     * Same header-then-child sequence as InsertInventory. Here the child goes to SetInventories
     * and also holds staffId and type, while docStaffId goes on the header.
     */
    public int InsertSetInventory(String purpose, String tDate, int storeId, int docStaffId, int groupId, int staffId, int type) {
        cv.clear();
        mDataBase.beginTransaction();

        cv.put("purpose", purpose);
        cv.put("tdate", tDate);
        cv.put("store_id", storeId);
        cv.put("staff_id", docStaffId);

        int generalId;
        if(ExecuteInsertSql("GeneralDocs", cv)){
            generalId = getUniqueTableID("GeneralDocs");
        }else {
            mDataBase.endTransaction();
            return 0;
        }

        cv.clear();
        cv.put("general_id", generalId);
        cv.put("group_id", groupId);
        cv.put("staff_id", staffId);
        cv.put("type", type);

        if(!ExecuteInsertSql("SetInventories", cv)) {
            mDataBase.endTransaction();
            return 0;
        }

        mDataBase.setTransactionSuccessful();
        mDataBase.endTransaction();
        return generalId;

    }

    /**
     * Same sequence again, but the child row in InventoryInventarization holds only the link back
     * to the header.
     */
    public int InsertInvInventory(String purpose, String tDate, int storeId, int staffId) {
        cv.clear();
        mDataBase.beginTransaction();

        cv.put("purpose", purpose);
        cv.put("tdate", tDate);
        cv.put("store_id", storeId);
        cv.put("staff_id", staffId);

        int generalId;
        if(ExecuteInsertSql("GeneralDocs", cv)){
            generalId = getUniqueTableID("GeneralDocs");
        }else {
            mDataBase.endTransaction();
            return 0;
        }

        cv.clear();
        cv.put("general_id", generalId);

        if(!ExecuteInsertSql("InventoryInventarization", cv)) {
            mDataBase.endTransaction();
            return 0;
        }

        mDataBase.setTransactionSuccessful();
        mDataBase.endTransaction();
        return generalId;

    }

    /**
     * Uses a bound argument rather than concatenation, so the id reaches SQLite as a parameter.
     */
    public boolean DeleteInventoryFlow(long id) {
        return ExecuteDeleteSql("InventoryFlow", "_id=?", new String[]{String.valueOf(id)});
    }

    public boolean DeleteSetInventoryFlow(long id) {
        return ExecuteDeleteSql("InventoryInventoryFlow", "_id=?", new String[]{String.valueOf(id)});
    }

    public boolean InsertInventoryFlow(int generalId, int productId, Double res) {
        cv.clear();
        cv.put("general_id", generalId);
        cv.put("product_id", productId);
        // Stamps the row with the device's current local time as text in the form yyyy-MM-dd
        // HH:mm:ss.
        cv.put("flow_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        cv.put("current_rest", res);
        return ExecuteInsertSql("InventoryFlow", cv);
    }

    public boolean InsertInventoryInventarizationFlow(int generalId, int barcodeId, int depId,
                                                      int staffId, int realDepId, int realStaffId) {
        cv.clear();
        cv.put("general_id", generalId);
        cv.put("inventory_barcode_id", barcodeId);
        cv.put("department_id", depId);
        cv.put("staff_id", staffId);
        cv.put("real_department_id", realDepId);
        cv.put("real_staff_id", realStaffId);
        return ExecuteInsertSql("InventoryInventarizationFlow", cv);
    }

    public boolean InsertInventoryInventoryFlow(int generalId, int productId, String barcode) {
        cv.clear();
        cv.put("general_id", generalId);
        cv.put("product_id", productId);
        cv.put("barcode", barcode);
        return ExecuteInsertSql("InventoryInventoryFlow", cv);
    }

    /**
     * Changes a row only when the newest InventoryFlow row, the one with the highest _id in the
     * whole table, has this general_id and product_id. Otherwise no row changes, and the method
     * still returns true.
     */
    public boolean UpdateInventoryFlow(int generalId, int productId, Double res) {
        cv.clear();
        cv.put("flow_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        cv.put("current_rest", res);
        return ExecuteUpdateSql("InventoryFlow", cv, "general_id=" + generalId + " AND " +
                "product_id=" + productId + " AND _id=(SELECT _id FROM InventoryFlow ORDER BY _id DESC LIMIT 1)");
    }

    /**
     * Sets only current_rest on the one flow row given by its _id; unlike the overload above,
     * flow_date is left as it was.
     */
    public boolean UpdateInventoryFlow(long flowId, Double res) {
        cv.clear();
        cv.put("current_rest", res);
        return ExecuteUpdateSql("InventoryFlow", cv, "_id=" + flowId);
    }

    public boolean InsertInventoryRest(int generalId, int productId, Double res) {
        cv.clear();
        cv.put("general_id", generalId);
        cv.put("product_id", productId);
        cv.put("rest", res);
        return ExecuteInsertSql("InventoryRest", cv);
    }

    public boolean InsertInventoryBarcode(int productId, String barcode) {
        cv.clear();
        cv.put("product_id", productId);
        cv.put("barcode", barcode);
        return ExecuteInsertSql("InventoryBarcodes", cv);
    }

    /**
     * Sets status to 1 on the header. Nothing here ever sets it back to another value.
     */
    public boolean UpdateGeneralDocsStatus(long generalId) {
        cv.clear();
        cv.put("status", 1);
        return ExecuteUpdateSql("GeneralDocs", cv, "_id=" + generalId);
    }

    /**
     * First looks up the header id that MoneyIn holds for refId. If no row matches, the lookup
     * gives 0; if it throws, it gives -1. In either case the update then targets that _id and
     * still reports true.
     */
    public boolean UpdateMoneyInGeneralDocsStatus(long refId) {
        cv.clear();
        cv.put("status", 1);
        int generalId = getIntegerValue("SELECT general_id FROM MoneyIn WHERE ref_id=" + refId, null);
        return ExecuteUpdateSql("GeneralDocs", cv, "_id=" + generalId);
    }

}
