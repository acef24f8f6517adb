/*
 * Sets up and opens the app's local SQLite database. onCreate builds the full schema in one pass:
 * catalog tables for products, groups, prices, customers and stores, document tables tied to
 * GeneralDocs, indexes, and starting Params rows. onUpgrade instead replays one step per version
 * to bring an older file to the same layout. The file name and target version are read from
 * SharedPreferences when the helper is built, and SQLiteOpenHelper decides which of the two hooks
 * runs on first open. onOpen then switches on foreign keys, and CreateDatabase opens a writable
 * handle and keeps it in m_DataBase.
 */
package data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataHelper extends SQLiteOpenHelper {
	
	/**
	 * Stays null until CreateDatabase runs; other code that reads this shared handle must call
	 * that method first.
	 */
	public SQLiteDatabase m_DataBase = null;
	
	// If you change the database schema, you must increment the database version.
	/*
	version 15:
		-added Products.rest
	version 14:
		-added OutsFlow.sub_codes_data
	version 13:
		-added SubCodes
	version 12:
		-added OutsFlow.note
	version 11:
		-added ProductIns.html
	version 10:
		-no changes
	version 9:
		-added Company
	version 8:
		-added ProductsMove.store_to
	version 7:
		-added Customers.path
	version 6:
		-added ProductIns
	version 5:
		-no changes
	version 4:
		-added Orders
	
	 */
	
	private static final int DB_VERSION = 15;
	/**
	 * Used only when the "DataBase" preferences hold no currentBase entry, so a stored name can
	 * point the helper at a different file.
	 */
	private static final String DB_NAME = "fina.db";
	
	public DataHelper(Context context) {
		
		
		// Name and version both come from the private "DataBase" preferences, falling back to
		// DB_NAME and DB_VERSION. SQLiteOpenHelper compares this version with the one stamped in
		// the file on first open, so a stored currentVersion below DB_VERSION stops upgrades at
		// that number.
		super(context, 
				context.getSharedPreferences("DataBase",Context.MODE_PRIVATE).getString("currentBase",DB_NAME),
				null, 
				context.getSharedPreferences("DataBase",Context.MODE_PRIVATE).getInt("currentVersion", DB_VERSION));
	}

	/**
	 * Runs only when the file does not exist yet. The new file is stamped with the version passed
	 * to the constructor, which is not always DB_VERSION. Any schema change must be made here and
	 * also added as a matching step in onUpgrade, so that new and upgraded databases end up alike.
	 */
	public void onCreate(SQLiteDatabase db) {
		
		// Unlike most document tables, this one has no foreign key to GeneralDocs, so deleting a
		// document leaves its MoneyIn rows in place.
		db.execSQL("CREATE TABLE MoneyIn(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"general_id INTEGER NOT NULL," +
				"ref_id INTEGER NOT NULL," +
				"customer_id INT NOT NULL," +
				"amount REAL NOT NULL" +
				")"
		);
		
		db.execSQL("CREATE TABLE ProductGroups (" +
				"_id INTEGER PRIMARY KEY," +
				"name TEXT NOT NULL," +
				"path TEXT NOT NULL," +
				"parent_id INTEGER NOT NULL" +
				");");
		
		db.execSQL("CREATE TABLE Customers (" +
				"_id INTEGER PRIMARY KEY," +
				"name TEXT NOT NULL," +
				"code TEXT NOT NULL," +
				"path TEXT NOT NULL," +
				"address TEXT NOT NULL," +
				"discount INTEGER NOT NULL," +
				"price_id INTEGER NOT NULL" +
				");");
		
		// GeneralDocs is created further down. SQLite checks foreign keys only when rows change,
		// so referring to a table that does not exist yet is accepted at CREATE time.
		db.execSQL("CREATE TABLE SetInventories (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"general_id INTEGER NOT NULL," +
				"group_id INTEGER NOT NULL," +
				"staff_id INTEGER NOT NULL," +
				"type INTEGER NOT NULL," +
				"FOREIGN KEY(general_id) REFERENCES GeneralDocs(_id)" +
					" ON DELETE CASCADE" +
				");");
		
		db.execSQL("CREATE TABLE InventoryInventoryFlow (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"general_id INTEGER NOT NULL," +
				"product_id INTEGER NOT NULL," +
				"barcode TEXT NOT NULL," +
				"FOREIGN KEY(general_id) REFERENCES GeneralDocs(_id)" +
					" ON DELETE CASCADE" +
				");");

		db.execSQL("CREATE TABLE InventoryBarcodes (" +
				"_id INTEGER PRIMARY KEY," +
				"barcode TEXT NOT NULL," +
				"product_id INTEGER NOT NULL" +
				");");		

		db.execSQL("CREATE TABLE InventoryInventarization (" +
				"_id INTEGER PRIMARY KEY," +
				"general_id INTEGER NOT NULL," +
				"FOREIGN KEY(general_id) REFERENCES GeneralDocs(_id)" +
					" ON DELETE CASCADE" +
				");");

		db.execSQL("CREATE TABLE InventoryInventarizationFlow (" +
				"_id INTEGER PRIMARY KEY," +
				"general_id INTEGER NOT NULL," +
				"inventory_barcode_id INTEGER NOT NULL," +
				"department_id INTEGER NOT NULL," +
				"staff_id INTEGER NOT NULL," +
				"real_department_id INTEGER NOT NULL," +
				"real_staff_id INTEGER NOT NULL," +
				"FOREIGN KEY(general_id) REFERENCES GeneralDocs(_id)" +
					" ON DELETE CASCADE" +
				");");

		// Deleting a customer removes that customer's special prices, but only on connections
		// where onOpen enabled foreign keys.
		db.execSQL("CREATE TABLE CustomerProductPrices (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"product_id INTEGER NOT NULL," +
				"customer_id INTEGER NOT NULL," +
				"price REAL NOT NULL," +
				"FOREIGN KEY(customer_id) REFERENCES Customers(_id)" +
					" ON DELETE CASCADE" +
				");");

		// plu_code and rest are nullable, just like the columns that upgrade steps 3 and 15 add.
		// With foreign keys on, deleting a group removes its products, and through them their
		// ProductsBarcodes and ProductPrices rows.
		db.execSQL("CREATE TABLE Products (" +
				"_id INTEGER PRIMARY KEY," +
				"name TEXT NOT NULL," +
				"unit_name TEXT NOT NULL," +
				"group_id INTEGER NOT NULL," +
				"path TEXT NOT NULL," +
				"code TEXT NOT NULL," +
				"plu_code INTEGER," +
				"rest REAL," +
				"FOREIGN KEY(group_id) REFERENCES ProductGroups(_id)" +
					" ON DELETE CASCADE" +
				");");

		db.execSQL("CREATE TABLE ProductsBarcodes (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"product_id INTEGER NOT NULL," +
				"barcode TEXT NOT NULL" +
				
				",FOREIGN KEY(product_id) REFERENCES Products(_id)" +
					" ON DELETE CASCADE" +
				");");
		
		db.execSQL("CREATE TABLE Prices (" +
				"_id INTEGER PRIMARY KEY," +
				"name TEXT NOT NULL," +
				"val REAL NOT NULL" +
				");");
		
		db.execSQL("CREATE TABLE Cashes (" +
				"_id INTEGER PRIMARY KEY," +
				"name TEXT NOT NULL" +
				");");
		
		// Keyed by name rather than an _id, so a second row with the same name fails to insert.
		db.execSQL("CREATE TABLE Company (" +
			"name TEXT PRIMARY KEY," +
			"code TEXT NOT NULL," +
			"phone TEXT NOT NULL," +
			"address TEXT NOT NULL" +
			");");
		
		db.execSQL("CREATE TABLE ProductPrices (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"product_id INTEGER NOT NULL," +
			"price_id INTEGER NOT NULL," +
			"val REAL NOT NULL" +
			
			",FOREIGN KEY(product_id) REFERENCES Products(_id)" +
				" ON DELETE CASCADE" +
			");");

		db.execSQL("CREATE TABLE Stores (" +
			"_id INTEGER PRIMARY KEY," +
			"address TEXT NOT NULL," +
			"name TEXT NOT NULL" +
			");");
		
		db.execSQL("CREATE TABLE Staffs (" +
			"_id INTEGER PRIMARY KEY," +
			"name TEXT NOT NULL" +
			");");
		
		db.execSQL("CREATE TABLE SubCodes (" +
			"_id INTEGER PRIMARY KEY," +
			"name TEXT NOT NULL" +
			");");
		
		db.execSQL("CREATE TABLE Departments (" +
			"_id INTEGER PRIMARY KEY," +
			"name TEXT NOT NULL" +
			");");

		// Works as a key/value store with name as the primary key. Every value is stored as text,
		// including the port.
		db.execSQL("CREATE TABLE Params (" +
			"name TEXT PRIMARY KEY," +
			"value TEXT NOT NULL" +
			");");
		
		// Parent row for most document tables. Their ON DELETE CASCADE clauses remove the lines
		// when a document is deleted. status defaults to 0 when not given.
		db.execSQL("CREATE TABLE GeneralDocs (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"purpose TEXT NOT NULL," +
			"tdate DATETIME NOT NULL," +
			"store_id INTEGER NOT NULL," +
			"status INTEGER NOT NULL DEFAULT 0," +
			"staff_id INTEGER NOT NULL" +
			");");
		
		// note and sub_codes_data are nullable, matching what upgrade steps 12 and 14 add.
		db.execSQL("CREATE TABLE OutsFlow (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"general_id INTEGER NOT NULL," +
				"product_id INTEGER NOT NULL," +
				"quantity REAL NOT NULL," +
				"discount REAL NOT NULL," +
				"store_id INT NOT NULL," +
				"price REAL NOT NULL," +
				"note TEXT," +
				"sub_codes_data TEXT" +
				
				",FOREIGN KEY(general_id) REFERENCES GeneralDocs(_id)" +
					" ON DELETE CASCADE" +
				");");
		
		db.execSQL("CREATE TABLE Outs (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"general_id INTEGER NOT NULL," +
				"amount REAL NOT NULL," +
				"customer_id INT NOT NULL," +
				"pay_type INT NOT NULL," +
				"discount_percent INTEGER NOT NULL," +
				"price_type_id INTEGER NOT NULL," +
				"pay_days INT NOT NULL," +
				"waybill_num TEXT NOT NULL" +
				
				",FOREIGN KEY(general_id) REFERENCES GeneralDocs(_id)" +
					" ON DELETE CASCADE" +
				");");
		
		db.execSQL("CREATE TABLE Orders (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"general_id INTEGER NOT NULL," +
				"amount REAL NOT NULL," +
				"customer_id INT NOT NULL," +
				"pay_type INT NOT NULL," +
				"discount_percent INTEGER NOT NULL," +
				"price_type_id INTEGER NOT NULL," +
				"pay_days INT NOT NULL" +
				
				",FOREIGN KEY(general_id) REFERENCES GeneralDocs(_id)" +
					" ON DELETE CASCADE" +
				");");
		
		// Has no foreign key, so moves are not removed together with their GeneralDocs row.
		db.execSQL("CREATE TABLE ProductsMove(" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"general_id INTEGER NOT NULL," +
			"amount REAL NOT NULL, " +
			"store_to INTEGER NOT NULL)");
		
		db.execSQL("CREATE TABLE Inventories (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"general_id INTEGER NOT NULL," +
			"group_id INTEGER NOT NULL" +
		
		",FOREIGN KEY(general_id) REFERENCES GeneralDocs(_id)" +
			" ON DELETE CASCADE" +
		");");

		db.execSQL("CREATE TABLE InventoryRest (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"general_id INTEGER NOT NULL," +
			"product_id INTEGER NOT NULL," +
			"rest REAL NOT NULL" +
			
			",FOREIGN KEY(general_id) REFERENCES GeneralDocs(_id)" +
				" ON DELETE CASCADE" +
			");");

		db.execSQL("CREATE TABLE InventoryFlow (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"general_id INTEGER NOT NULL," +
				"product_id INTEGER NOT NULL," +
				"current_rest REAL NOT NULL," +
				"flow_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP" +
				
				",FOREIGN KEY(general_id) REFERENCES GeneralDocs(_id)" +
					" ON DELETE CASCADE" +
				");");
		
		db.execSQL("CREATE TABLE WaybillData (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"general_id INTEGER NOT NULL," +
				"waybill_type INTEGER NOT NULL," +
				"transport_type INTEGER NOT NULL," +
				"start_place TEXT NOT NULL," +
				"end_place TEXT NOT NULL," +
				"driver_code TEXT NOT NULL," +
				"driver_name TEXT NOT NULL," +
				"transport_num TEXT NOT NULL," +
				"pricep TEXT NOT NULL," +
				"is_resident TEXT NOT NULL," +
				"transport_payer INTEGER NOT NULL," +
				"transport_expence TEXT NOT NULL," +
				"sender TEXT NOT NULL," +
				"receiver TEXT NOT NULL," +
				"comment TEXT NOT NULL" +
				
				",FOREIGN KEY(general_id) REFERENCES GeneralDocs(_id)" +
					" ON DELETE CASCADE" +
				");");
		
		db.execSQL("CREATE TABLE ProductIns (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"general_id INTEGER NOT NULL," +
				"amount REAL NOT NULL," +
				"customer_id INT NOT NULL," +
				"html TEXT NOT NULL" +
				
				",FOREIGN KEY(general_id) REFERENCES GeneralDocs(_id)" +
					" ON DELETE CASCADE" +
				");");
		
		// These indexes cover the general_id, product_id, group_id, price_id and store_id columns
		// used for joins and cascades.
		db.execSQL("CREATE INDEX InventoryFlow_idx_general_id01 on InventoryFlow (general_id);");
		db.execSQL("CREATE INDEX GeneralDocs_idx_store_id_id01 on GeneralDocs (store_id);");
		db.execSQL("CREATE INDEX ProductPrices_idx_product_id_id01 on ProductPrices (product_id);");
		db.execSQL("CREATE INDEX ProductPrices_idx_price_id_id01 on ProductPrices (price_id);");
		db.execSQL("CREATE INDEX ProductsBarcodes_idx_product_id_id01 on ProductsBarcodes (product_id);");
		db.execSQL("CREATE INDEX Products_idx_group_id_id01 on Products (group_id);");
		db.execSQL("CREATE INDEX InventoryFlow_idx_product_id_id01 on InventoryFlow (product_id);");
		db.execSQL("CREATE INDEX Inventories_idx_general_id_id01 on Inventories (general_id);");
		db.execSQL("CREATE INDEX InventoryRest_idx_general_id_id01 on InventoryRest (general_id);");
		db.execSQL("CREATE INDEX InventoryRest_idx_product_id_id01 on InventoryRest (product_id);");

		// Starting Params rows. The PLU pair matches the rows that upgrade step 3 inserts into
		// older databases.
		db.execSQL("insert into Params values('servicePort','8080');");
		db.execSQL("insert into Params values('serviceAddr','');");
		db.execSQL("insert into Params values('companyCode','');");
		// params for PLU
		db.execSQL("INSERT INTO Params (name,value) VALUES('PLU_Prefix','');");
		db.execSQL("INSERT INTO Params (name,value) VALUES('PLU_Barcode_Type','');");
		
	}

	
	/**
	 * Runs step i for every version from oldVersion+1 up to and including newVersion. For example,
	 * old 12 and new 15 run steps 13, 14 and 15. Versions 5 and 10 have no step, and neither does
	 * any number above 15. SQLiteOpenHelper wraps this call in a transaction, so because
	 * exceptions are caught here, the new version is committed even when a step fails.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//go through each update
		// A step that throws (e.g. a column the base already has) is printed and the later
		// steps still run, since the version is recorded after the last one.
		for (int i = oldVersion + 1; i < newVersion + 1; i++) {
			// The try covers one whole step. If the first statement of a step throws, the rest of
			// that step is skipped, but the next i still runs.
			try {
				if (i == 2) {
					// Unlike the onCreate schema, the column added here is nullable.
					db.execSQL("ALTER TABLE Stores ADD address TEXT;");
				}		
				// If plu_code already exists, the ALTER throws and neither Params row below is
				// inserted. If the rows already exist, the first INSERT violates the name primary
				// key, and the second is skipped.
				if (i == 3) {
					// изменение/добавление полей/таблиц/вьюх
					db.execSQL("ALTER TABLE Products ADD plu_code INTEGER;");
					// params for PLU
					db.execSQL("INSERT INTO Params (name,value) VALUES('PLU_Prefix','');");
					db.execSQL("INSERT INTO Params (name,value) VALUES('PLU_Barcode_Type','');");
				}
				if (i == 4) {
					db.execSQL("CREATE TABLE Orders (" +
							"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
							"general_id INTEGER NOT NULL," +
							"amount REAL NOT NULL," +
							"customer_id INT NOT NULL," +
							"pay_type INT NOT NULL," +
							"discount_percent INTEGER NOT NULL," +
							"price_type_id INTEGER NOT NULL," +
							"pay_days INT NOT NULL" +
							
							",FOREIGN KEY(general_id) REFERENCES GeneralDocs(_id)" +
								" ON DELETE CASCADE" +
							");");
				}
				if (i == 6) {
					// Creates the table without html; step 11 adds that column afterwards.
					db.execSQL("CREATE TABLE ProductIns (" +
							"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
							"general_id INTEGER NOT NULL," +
							"amount REAL NOT NULL," +
							"customer_id INT NOT NULL" +
							
							",FOREIGN KEY(general_id) REFERENCES GeneralDocs(_id)" +
								" ON DELETE CASCADE" +
							");");
				}
				if (i == 7) {
					// SQLite only lets ALTER TABLE add a NOT NULL column that has a non-null
					// default. Every existing customer gets this path value.
					db.execSQL("ALTER TABLE Customers ADD path TEXT NOT NULL DEFAULT '0#2#5';");
				}
				if (i == 8) {
					// Moves that already exist get store_to 0.
					db.execSQL("ALTER TABLE ProductsMove ADD store_to INTEGER NOT NULL DEFAULT 0;");
				}
				if (i == 9) {
					db.execSQL("CREATE TABLE Company (" +
							"name TEXT PRIMARY KEY," +
							"code TEXT NOT NULL," +
							"phone TEXT NOT NULL," +
							"address TEXT NOT NULL" +
							");");
				}
				if (i == 11) {
					// Existing rows receive the default, which satisfies NOT NULL.
					db.execSQL("ALTER TABLE ProductIns ADD html TEXT NOT NULL DEFAULT '';");
				}
				if (i == 12) {
					db.execSQL("ALTER TABLE OutsFlow ADD note TEXT;");
				}
				if (i == 13) {
					db.execSQL("CREATE TABLE SubCodes (" +
							"_id INTEGER PRIMARY KEY," +
							"name TEXT NOT NULL" +
							");");
				}
				if (i == 14) {
					db.execSQL("ALTER TABLE OutsFlow ADD sub_codes_data TEXT;");
				}
				if (i == 15) {
					db.execSQL("ALTER TABLE Products ADD rest REAL;");
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly()) {
			// Enable foreign key constraints
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}
	
	/**
	 * getWritableDatabase creates or upgrades the file as needed and then calls onOpen. Errors it
	 * raises are passed on to the caller, so the return value is true whenever the method returns.
	 */
	public boolean CreateDatabase()
	{
		m_DataBase = this.getWritableDatabase();		
		return true;
	}

}
