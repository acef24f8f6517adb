/*
 * Moves data between the device's local database and a remote HTTP JSON service for one company.
 * Pull methods build a relative path from a service method name, the company code and any
 * arguments. They ask Connect to read and map the reply, then either return the result or replace
 * local tables through DataFuncs inside one transaction. Push works in two steps: a get...Json
 * method reads a saved document by its GeneralDocs id into a JSONStringer, and a Send method posts
 * that stringer under a fixed method name and turns the reply into a boolean. The base address and
 * company code are fixed at construction, so later changes to those parameters only reach a new
 * instance.
 */
package sync;

import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import data.DataFuncs;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import models.Barcode;
import models.Car;
import models.Cash;
import models.Company;
import models.Customer;
import models.Department;
import models.Group;
import models.InventoryBarcodeDetail;
import models.Param;
import models.Price;
import models.Product;
import models.ProductFlow;
import models.ProductPrice;
import models.ProductRest;
import models.ProductRestByStore;
import models.Staff;
import models.Store;
import models.SubCode;
import models.SyncData;
import models.SyncProduct;

import org.json.JSONException;
import org.json.JSONStringer;

import utils.Utils;

public class Sync {
	
	/**
	 * Client for the remote service, bound to the base address built in the constructor; every
	 * request in this class goes through it with a relative path.
	 */
	private final Connect mConnect;
	private final DataFuncs mData;
	
	private final Context mContext;
	
	/**
	 * Company code sent as the first path parameter of every request and as comp_code in every
	 * outgoing document; it stays "none" when the stored companyCode is empty.
	 */
	private String company_code = "none";
	
	private DataFuncs getDataFuncs(){
		return mData;
	}
	
	/**
	 * Reads serviceAddr, servicePort and companyCode once through DataFuncs; the Connect built
	 * here and the company code then serve every later call on this object.
	 */
	public Sync(Context context, DataFuncs datafuncs){
		mContext = context;
		mData = datafuncs;
		
		// The base is http, then serviceAddr, a colon, servicePort and the fixed service path
		// ending in a slash; each method appends its own path such as GetCustomers/param=..., so
		// the trailing slash is what separates them.
		String addr = "http://"+datafuncs.getParamValue("serviceAddr")+":"+datafuncs.getParamValue("servicePort")+"/InventoryService/DataService.svc/";
		String value = datafuncs.getParamValue("companyCode");
		// An empty companyCode becomes "none", so request paths never end in an empty segment such
		// as GetCustomers/param=.
		company_code = value.isEmpty()?"none":value;
		mConnect = new Connect(addr);
	}

	/**
	 * Replaces the whole Customers table with the server's list. The fetched list is null-checked
	 * before any local change, the delete and every insert then run in one transaction, and true
	 * is returned only after it is marked successful.
	 */
	public boolean onSyncCustomers(){
		String getCustURL = "GetCustomers/param="+company_code;
        // The anonymous TypeToken subclass keeps the generic element type, which Gson needs to map
        // the JSON array into Customer objects instead of untyped maps.
        Type collectionType = new TypeToken<ArrayList<Customer>>(){}.getType();
        ArrayList<Customer> customers = mConnect.readJson(getCustURL, collectionType);

        // A null reply returns before the transaction starts, so the local table is left
        // untouched.
        if (customers == null) return false;
        
        getDataFuncs().mDataBase.beginTransaction();
        try
        {
        	// Each early exit ends the transaction without marking it successful, so the delete
        	// and any rows already inserted are rolled back and the old data stays.
        	if(!getDataFuncs().DeleteTableData("Customers")){
        		getDataFuncs().mDataBase.endTransaction();
        		return false;
        	}
        	for (Customer customer : customers) {
        		if(!getDataFuncs().InsertCustomers(customer.Id, customer.Name, customer.Code, customer.Address, customer.Discount, customer.PriceId, customer.Path)){
            		getDataFuncs().mDataBase.endTransaction();
        			return false;
        		}
        	}
        }catch (Exception e) {
        	e.printStackTrace();
			getDataFuncs().mDataBase.endTransaction();
        	return false;
		}
		// Commit point, reached only when the delete and all inserts succeeded; an empty list
		// commits an empty table.
		getDataFuncs().mDataBase.setTransactionSuccessful();
		getDataFuncs().mDataBase.endTransaction();
		
		return true;
	}
        
	/**
	 * Fetches one Company and stores it through InsertCompany outside any transaction; the result
	 * is false for a null reply, otherwise whatever InsertCompany returns.
	 */
	public boolean onSyncCompany(){
		String getCompanyURL = "GetCompanyData/param="+company_code;
		Company company = mConnect.readJson(getCompanyURL, Company.class);
		
		if(company == null) return false;
		
		return getDataFuncs().InsertCompany(company.Name, company.Code, company.Phone, company.Address);
	}

    /**
     * Read-only fetch for one store: company C1 and store 4 give the path GetMoveRest/param=C1/4.
     * A null from readJson goes back to the caller unchanged, and nothing is stored.
     */
    public ArrayList<ProductFlow> getMoveRest(int store){
        String url = "GetMoveRest/param="+company_code+"/"+store;
        Type collectionType = new TypeToken<ArrayList<ProductFlow>>(){}.getType();
        return mConnect.readJson(url, collectionType);
    }
	
	/**
	 * Refreshes the product catalogue from one GetProducts reply that bundles groups, products,
	 * barcodes and prices, all written in one transaction.
	 */
	public boolean onSyncProducts(){
		String getProductURL = "GetProducts/param="+company_code;
		SyncProduct syncProduct = mConnect.readJson(getProductURL, SyncProduct.class);
		
		if(syncProduct == null) return false;
		
		getDataFuncs().mDataBase.beginTransaction();
        try
        {
        	// Only ProductGroups is cleared in this method before the four insert loops run.
        	if(!getDataFuncs().DeleteTableData("ProductGroups")){
        		getDataFuncs().mDataBase.endTransaction();
        		return false;
        	}
        	
        	// Groups are written first, then products that refer to them by GroupId, then barcodes
        	// and prices that refer to products by ProductId. A null list in the reply throws
        	// NullPointerException in its loop, which the catch turns into a rollback and false.
        	for (Group group : syncProduct.Groups) {
				if(!getDataFuncs().InsertProductGroups(group.Id, group.Name, group.ParenId, group.Path)){
            		getDataFuncs().mDataBase.endTransaction();
        			return false;
        		}
			}
        	
        	for (Product product : syncProduct.Products) {
        		if(!getDataFuncs().InsertProducts(product.Id, product.Name, product.UnitName, product.GroupId, product.Code, product.Plu, product.Path, product.Rest)){
            		getDataFuncs().mDataBase.endTransaction();
        			return false;
        		}
        	}
        	
        	for (Barcode barcode : syncProduct.Barcodes) {
        		if(!getDataFuncs().InsertProductsBarcodes(barcode.ProductId, barcode.Barcode)){
            		getDataFuncs().mDataBase.endTransaction();
        			return false;
        		}
        	}
        	
        	for (ProductPrice productPrice : syncProduct.ProductPrices) {
        		if(!getDataFuncs().InsertProductsPrices(productPrice.ProductId, productPrice.PriceId, productPrice.Value)){
            		getDataFuncs().mDataBase.endTransaction();
        			return false;
        		}
        	}
        }catch (Exception e) {
        	e.printStackTrace();
			getDataFuncs().mDataBase.endTransaction();
        	return false;
		}
		getDataFuncs().mDataBase.setTransactionSuccessful();
		getDataFuncs().mDataBase.endTransaction();
		
		return true;
	}
        
	/**
	 * Refreshes reference books (prices, stores, staff, cashes, sub codes, departments) and
	 * updates stored parameters from one GetBooks reply, all in one transaction. The outer try
	 * catches anything thrown outside the inner one, for example from readJson, and shows its
	 * message in a long Toast before answering false.
	 */
	public boolean onSyncBooks(){
		try
		{
			String getBooksURL = "GetBooks/param="+company_code;
			SyncData syncData = mConnect.readJson(getBooksURL, SyncData.class);

			if(syncData == null) return false;
			
			getDataFuncs().mDataBase.beginTransaction();
	        try
	        {
	        	// All six tables are emptied before any insert; a failed delete rolls back the
	        	// tables already emptied.
	        	if(!getDataFuncs().DeleteTableData("Prices")){
	        		getDataFuncs().mDataBase.endTransaction();
	        		return false;
	        	}
	        	if(!getDataFuncs().DeleteTableData("Stores")){
	        		getDataFuncs().mDataBase.endTransaction();
	        		return false;
	        	}
	        	if(!getDataFuncs().DeleteTableData("Staffs")){
	        		getDataFuncs().mDataBase.endTransaction();
	        		return false;
	        	}
	        	if(!getDataFuncs().DeleteTableData("Cashes")){
	        		getDataFuncs().mDataBase.endTransaction();
	        		return false;
	        	}
	        	if(!getDataFuncs().DeleteTableData("SubCodes")){
	        		getDataFuncs().mDataBase.endTransaction();
	        		return false;
	        	}
				if(!getDataFuncs().DeleteTableData("Departments")){
					getDataFuncs().mDataBase.endTransaction();
					return false;
				}
	        	
	        	for (Price price : syncData.Prices) {
					if(!getDataFuncs().InsertPrices(price.Id, price.Name, price.Val)){
	            		getDataFuncs().mDataBase.endTransaction();
	        			return false;
	        		}
				}
	        	for (Store store : syncData.Stores) {
					if(!getDataFuncs().InsertStores(store.Id, store.Name, store.Address)){
	            		getDataFuncs().mDataBase.endTransaction();
	        			return false;
	        		}
				}
	        	for (Staff staff : syncData.Staffs) {
					if(!getDataFuncs().InsertStaffs(staff.Id, staff.Name)){
	            		getDataFuncs().mDataBase.endTransaction();
	        			return false;
	        		}
				}
	        	// Params are not cleared: each received name and value updates a stored parameter,
	        	// and one failed update rolls back the whole book refresh, tables included.
	        	for (Param param : syncData.Params) {
					if(!getDataFuncs().UpdateParam(param.Name,param.Val)){
	            		getDataFuncs().mDataBase.endTransaction();
	        			return false;
	        		}
				}
	        	for (Cash cash : syncData.Cashes) {
	        		if(!getDataFuncs().InsertCashes(cash.Id, cash.Name)){
	            		getDataFuncs().mDataBase.endTransaction();
	        			return false;
	        		}
				}
	        	// SubCodes is the only list allowed to be absent from the reply. The other lists
	        	// throw NullPointerException when null, which the inner catch turns into a
	        	// rollback and false.
	        	if(syncData.SubCodes!=null){
		        	for(SubCode subCode : syncData.SubCodes) {
						if(!getDataFuncs().InsertSubCodes(subCode.Id, subCode.Name)){
		            		getDataFuncs().mDataBase.endTransaction();
		        			return false;
		        		}
		        	}
	        	}
				for(Department dep : syncData.Departments) {
					if(!getDataFuncs().InsertDepartments(dep.Id, dep.Name)){
						getDataFuncs().mDataBase.endTransaction();
						return false;
					}
				}
	        }catch (Exception e) {
				// This catch neither prints the exception nor shows a Toast; the rollback and the
				// false result are the only signals.
				getDataFuncs().mDataBase.endTransaction();
	        	return false;
			}
			getDataFuncs().mDataBase.setTransactionSuccessful();
			getDataFuncs().mDataBase.endTransaction();
		} catch (Exception e) {
			Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Asks the server for one product's rest in one store at a date, passed verbatim as a path
	 * segment. Company C1, product 12 and store 3 give GetProductRest/param=C1/12/3/ followed by
	 * the date text. A null from readJson is returned as null, not as 0.
	 */
	public Double getProductRest(long productID, long storeID, String date){
		String getProductURL = "GetProductRest/param="+company_code+"/"+productID+"/"+storeID+"/"+date;
		return mConnect.readJson(getProductURL, Double.class);
	}
	
	/**
	 * Per-store rests for a group and a product; both ids go into the path as given, group first,
	 * and the list is returned without being stored.
	 */
	public List<ProductRestByStore> getProductsRestByStores(int groupID, int productID){
		String getProductURL = "GetProductsRestByStores/param="+company_code+"/"+groupID+"/"+productID;
		Type coll = (new TypeToken<ArrayList<ProductRestByStore>>() { }).getType();
		return mConnect.readJson(getProductURL, coll);
	}
	
	/**
	 * Car list for the company, returned without storing it; a null from readJson passes through.
	 */
	public ArrayList<Car> getCars(){
		String getCarsURL = "GetCars/param="+company_code;
		Type collectionType = new TypeToken<ArrayList<Car>>(){}.getType();
		return mConnect.readJson(getCarsURL, collectionType);
	}
	
	/**
	 * Fetches expected rests for a group and store at a date, and stores them as rows of the
	 * inventory document generalId.
	 */
	public boolean getInventoryProductsRest(int groupID, int storeID, int generalId, String date){
		boolean calc_sub_codes = Utils.getSettings(mContext).getBoolean("settings_key_sub_codes", false);
		// The sub codes setting becomes the last path segment: true gives "1", false or unset
		// gives "0". Company C1, group 5, store 2 and the setting on give
		// GetInventoryProductsRest/param=C1/5/2/ then the date and /1.
		String sc = calc_sub_codes==true? "1":"0";
		String getProductURL = "GetInventoryProductsRest/param="+company_code+"/"+groupID+"/"+storeID+"/"+date+"/"+sc;
		Type collectionType = new TypeToken<ArrayList<ProductRest>>(){}.getType();
		ArrayList<ProductRest> products = mConnect.readJson(getProductURL, collectionType);
		
		if(products == null) return false;
		
		
		// Rows are appended in one transaction, and nothing for generalId is deleted first. Any
		// failed insert rolls back every row added by this call.
		getDataFuncs().mDataBase.beginTransaction();
        try
        {
        	for (ProductRest productRest : products) {
        		if(!getDataFuncs().InsertInventoryRest(generalId, productRest.ProductId, productRest.Rest)){
            		getDataFuncs().mDataBase.endTransaction();
        			return false;
        		}
        	}
        }catch (Exception e) {
        	e.printStackTrace();
			getDataFuncs().mDataBase.endTransaction();
        	return false;
		}
		getDataFuncs().mDataBase.setTransactionSuccessful();
		getDataFuncs().mDataBase.endTransaction();
		
		return true;
	}

    /**
     * Looks up one barcode's details on the server; the barcode text goes into the path as is.
     */
    public InventoryBarcodeDetail getInventoryBarcodeDetail(String barcode){
        String url = "GetInventoryBarcodeDetail/param="+company_code+"/"+barcode;
        return mConnect.readJson(url, InventoryBarcodeDetail.class);
    }

    /**
     * Same reply type as getInventoryBarcodeDetail, fetched from the GetInventoryBarcode method
     * instead.
     */
    public InventoryBarcodeDetail getInventoryBarcode(String barcode){
        String url = "GetInventoryBarcode/param="+company_code+"/"+barcode;
        return mConnect.readJson(url, InventoryBarcodeDetail.class);
    }

    /**
     * Replaces the local InventoryBarcodes table with the server's list, using the same
     * delete-then-insert transaction as onSyncCustomers, so any failure leaves the old rows in
     * place.
     */
    public boolean setInventoryInventoryBarcodes(){
        String getBarcodesURL = "GetInventoryBarcodes/param="+company_code;
        Type collectionType = new TypeToken<ArrayList<Barcode>>(){}.getType();
        ArrayList<Barcode> barcodes = mConnect.readJson(getBarcodesURL, collectionType);

        if(barcodes == null) return false;


        getDataFuncs().mDataBase.beginTransaction();
        try
        {
            if(!getDataFuncs().DeleteTableData("InventoryBarcodes")){
                getDataFuncs().mDataBase.endTransaction();
                return false;
            }

            for (Barcode barcode : barcodes) {
                if(!getDataFuncs().InsertInventoryBarcode(barcode.ProductId, barcode.Barcode)){
                    getDataFuncs().mDataBase.endTransaction();
                    return false;
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
            getDataFuncs().mDataBase.endTransaction();
            return false;
        }
        getDataFuncs().mDataBase.setTransactionSuccessful();
        getDataFuncs().mDataBase.endTransaction();

        return true;
    }
	
	/**
	 * Posts a stringer under SetInventory and passes jsonString to SendData even when null. A null
	 * reply maps to false before unboxing, since returning a null Boolean as boolean would throw
	 * NullPointerException.
	 */
	public boolean SendInventory(JSONStringer jsonString){
		String sendDoc = "SetInventory";
		
		Boolean success = mConnect.SendData(jsonString, sendDoc, Boolean.class);
		
		if(success == null) return false;
		
		return success;
	}

    /**
     * A null stringer, which the get...Json builders return when reading or writing fails, is
     * answered with false before anything is sent. A null reply is also false, and otherwise the
     * server's Boolean is returned.
     */
    public boolean SendInvInventory(JSONStringer jsonString){
        String sendDoc = "SetInvInventory";
        if(jsonString == null) return false;
        Boolean success = mConnect.SendData(jsonString, sendDoc, Boolean.class);

        if(success == null) return false;

        return success;
    }

	/**
	 * Same null handling as SendInvInventory, posting under the SetSetInventory method.
	 */
	public boolean SendSetInventory(JSONStringer jsonString){
		String sendDoc = "SetSetInventory";
		if(jsonString == null) return false;
		Boolean success = mConnect.SendData(jsonString, sendDoc, Boolean.class);
		
		if(success == null) return false;
		
		return success;
	}
	
	/**
	 * Same null handling as SendInvInventory, posting under the SetOut method.
	 */
	public boolean SendOut(JSONStringer jsonString){
		String sendDoc = "SetOut";
		if(jsonString == null) return false;
		Boolean success = mConnect.SendData(jsonString, sendDoc, Boolean.class);
		
		if(success == null) return false;
		
		return success;
	}
	
	/**
	 * Same null handling as SendInvInventory, posting under the SetOrder method.
	 */
	public boolean SendOrder(JSONStringer jsonString){
		String sendDoc = "SetOrder";
		if(jsonString == null) return false;
		Boolean success = mConnect.SendData(jsonString, sendDoc, Boolean.class);
		
		if(success == null) return false;
		
		return success;
	}
	
	/**
	 * Same null handling as SendInvInventory, posting under the SetIn method.
	 */
	public boolean SendIn(JSONStringer jsonString){
		String sendDoc = "SetIn";
		if(jsonString == null) return false;
		Boolean success = mConnect.SendData(jsonString, sendDoc, Boolean.class);
		
		if(success == null) return false;
		
		return success;
	}
	
	/**
	 * Same null handling as SendInvInventory, posting under the SetMove method.
	 */
	public boolean SendMove(JSONStringer jsonString){
		String sendDoc = "SetMove";
		if(jsonString == null) return false;
		Boolean success = mConnect.SendData(jsonString, sendDoc, Boolean.class);
		
		if(success == null) return false;
		
		return success;
	}
	
	/**
	 * Same null handling as SendInvInventory, posting under the SetMoneyIn method.
	 */
	public boolean SendMoneyIn(JSONStringer jsonString){
		String sendDoc = "SetMoneyIn";
		if(jsonString == null) return false;
		Boolean success = mConnect.SendData(jsonString, sendDoc, Boolean.class);
		
		if(success == null) return false;
		
		return success;
	}
	
	/**
	 * Creates a customer on the server and stores the one it sends back. customerData must hold at
	 * least four entries, read by position as code, name, address and vat. A shorter list throws
	 * IndexOutOfBoundsException, which only a JSONException catch does not stop.
	 */
	public String SyncNewCustomer(ArrayList<String> customerData){
		String sendDoc = "SetNewContragent";
		
        JSONStringer customerString = new JSONStringer();
        try{
        	customerString.object()
        	.key("customer")
        	.object()
        		.key("code").value(customerData.get(0))
        		.key("name").value(customerData.get(1))
        		.key("address").value(customerData.get(2))
        		.key("vat").value(customerData.get(3))
        		.key("comp_code").value(company_code)
        		.endObject()
			.endObject();
        } catch(JSONException e){return null;}
		
		// The reply is mapped to a Customer; null means no usable answer, and the method then
		// returns null.
		Customer customer = mConnect.SendData(customerString, sendDoc, Customer.class);
		
		if(customer == null) return null;
		
		try {
			// There are three outcomes. An empty Code returns the reply's Name as text. A
			// non-empty Code inserts the customer locally and returns "1" on success or "0" if the
			// insert fails. A null Code throws, and the catch returns null.
			if(customer.Code.isEmpty()){
				return customer.Name;
			} else {
				return  (getDataFuncs().InsertCustomers(customer.Id, customer.Name, customer.Code, customer.Address, customer.Discount, customer.PriceId, customer.Path)==false)? "0":"1";
			}
		} catch (Exception e) {
			return null;
		}
		
	}
	
	/**
	 * Builds {"moneyin": {date, cash_id, staff_id, comp_code, amount, customer_id}} from
	 * GeneralDocs row mDoc_id joined with its MoneyIn row. When no such pair exists, the stringer
	 * is returned with nothing written rather than as null.
	 */
	public JSONStringer getMoneyInJson(int mDoc_id){
		JSONStringer stringer = null;
        try{
        	stringer = new JSONStringer();
        	
        	// strftime renders tdate as year-month-day, a semicolon, then hour_minute_second
        	// joined by underscores. Every document built here sends its date in this form.
        	Cursor cu = getDataFuncs().getCursor("SELECT strftime('%Y-%m-%d;%H_%M_%S',gd.tdate) AS tdate,gd.store_id,gd.staff_id,m.customer_id,m.amount " +
        			"FROM GeneralDocs AS gd " +
        			" INNER JOIN MoneyIn AS m ON m.general_id=gd._id " +
        			"WHERE gd._id="+mDoc_id+" LIMIT 1");
        	if(cu.moveToFirst()){
	        	// The document's store_id is sent under the key cash_id.
	        	stringer.object().key("moneyin").object()
	        	.key("date").value(cu.getString(cu.getColumnIndex("tdate")))
	        	.key("cash_id").value(cu.getInt(cu.getColumnIndex("store_id")))
	        	.key("staff_id").value(cu.getInt(cu.getColumnIndex("staff_id")))
	        	.key("comp_code").value(company_code)
	        	
	        	.key("amount").value(cu.getDouble(cu.getColumnIndex("amount")))
	        	.key("customer_id").value(cu.getInt(cu.getColumnIndex("customer_id")))
	        	.endObject()
	        	.endObject();
        	}
        	cu.close();
		}catch (Exception e) {
			e.printStackTrace();
			// a half-built document is not sent: the Send methods answer false for null
			stringer = null;
		}
        
		return stringer;
	}
	
	/**
	 * Builds a sale document {"productout": {"outs": {...}, "moneyin": {...}, "waybill": {...},
	 * "flow": [...]}} from GeneralDocs joined with Outs. The moneyin, waybill and flow parts
	 * appear only when their rows exist. JSONStringer writes as it goes, so keys must come in this
	 * order, and any exception leaves the result null.
	 */
	public JSONStringer getProductOutJson(int mDoc_id){
		JSONStringer stringer = null;
        try{
        	stringer = new JSONStringer();
        	
        	Cursor cu = getDataFuncs().getCursor("SELECT gd.purpose,strftime('%Y-%m-%d;%H_%M_%S',gd.tdate) AS tdate,gd.store_id,gd.staff_id, o.customer_id, o.amount, o.pay_type,o.discount_percent,o.price_type_id,o.pay_days " +
        			"FROM GeneralDocs AS gd " +
        			" INNER JOIN Outs AS o ON o.general_id=gd._id " +
        			"WHERE gd._id="+mDoc_id+" LIMIT 1");
        	if(cu.moveToFirst()){
	        	// The second object() opens the value of productout. It stays open while outs,
	        	// moneyin, waybill and flow are added, and the first of the two final endObject
	        	// calls closes it.
	        	stringer.object().key("productout");
	        	// cash_id in outs comes from the settings_key_cash preference, "0" when unset, not
	        	// from the database; discount is read from discount_percent as an int.
	        	stringer.object().key("outs").object()
	        	.key("purpose").value(cu.getString(cu.getColumnIndex("purpose")))
	        	.key("date").value(cu.getString(cu.getColumnIndex("tdate")))
	        	.key("store_id").value(cu.getInt(cu.getColumnIndex("store_id")))
	        	.key("staff_id").value(cu.getInt(cu.getColumnIndex("staff_id")))
	        	.key("cash_id").value(Utils.getSettings(mContext).getString("settings_key_cash", "0"))
	        	.key("comp_code").value(company_code)
	        	
	        	.key("amount").value(cu.getDouble(cu.getColumnIndex("amount")))
	        	.key("pay_type").value(cu.getInt(cu.getColumnIndex("pay_type")))
	        	.key("discount").value(cu.getInt(cu.getColumnIndex("discount_percent")))
	        	.key("price_type_id").value(cu.getInt(cu.getColumnIndex("price_type_id")))
	        	.key("pay_days").value(cu.getInt(cu.getColumnIndex("pay_days")))
	        	.key("customer_id").value(cu.getInt(cu.getColumnIndex("customer_id")))
	        	.endObject();
	        	
	        	
	        	// insert money in
	        	Cursor cuMoneyIn = getDataFuncs().getCursor("SELECT strftime('%Y-%m-%d;%H_%M_%S',gd.tdate) AS tdate,gd.store_id,gd.staff_id,m.customer_id,m.amount " +
	        		"FROM GeneralDocs AS gd " +
	        		" INNER JOIN MoneyIn AS m ON m.general_id=gd._id " +
	        		"WHERE m.ref_id="+mDoc_id+" LIMIT 1");
	        	// The linked payment is found through MoneyIn.ref_id pointing at this sale, not
	        	// through general_id, and its own store_id goes out as cash_id.
	        	if(cuMoneyIn.moveToFirst()){
	        		stringer.key("moneyin").object()
		        	.key("date").value(cuMoneyIn.getString(cuMoneyIn.getColumnIndex("tdate")))
		        	.key("cash_id").value(cuMoneyIn.getInt(cuMoneyIn.getColumnIndex("store_id")))
		        	.key("staff_id").value(cuMoneyIn.getInt(cuMoneyIn.getColumnIndex("staff_id")))
		        	.key("comp_code").value(company_code)
		        	
		        	.key("amount").value(cuMoneyIn.getDouble(cuMoneyIn.getColumnIndex("amount")))
		        	.key("customer_id").value(cuMoneyIn.getInt(cuMoneyIn.getColumnIndex("customer_id")))
		        	.endObject();
	        	}
	        	cuMoneyIn.close();
	        	// insert waybills
	        	Cursor cuWaybill = getDataFuncs().getCursor("SELECT * FROM WaybillData WHERE general_id="+mDoc_id+" LIMIT 1");
	        	// The waybill is read with SELECT * and fetched by column name, so every named
	        	// column must exist in WaybillData; several are sent as text even where they may
	        	// hold numbers.
	        	if(cuWaybill.moveToFirst()){
	        		stringer.key("waybill").object()
	        		.key("waybill_type").value(cuWaybill.getInt(cuWaybill.getColumnIndex("waybill_type")))
	        		.key("transport_type").value(cuWaybill.getInt(cuWaybill.getColumnIndex("transport_type")))
	        		.key("start_place").value(cuWaybill.getString(cuWaybill.getColumnIndex("start_place")))
	        		.key("end_place").value(cuWaybill.getString(cuWaybill.getColumnIndex("end_place")))
	        		.key("driver_code").value(cuWaybill.getString(cuWaybill.getColumnIndex("driver_code")))
	        		.key("driver_name").value(cuWaybill.getString(cuWaybill.getColumnIndex("driver_name")))
	        		.key("transport_num").value(cuWaybill.getString(cuWaybill.getColumnIndex("transport_num")))
	        		.key("pricep").value(cuWaybill.getString(cuWaybill.getColumnIndex("pricep")))
	        		.key("is_resident").value(cuWaybill.getString(cuWaybill.getColumnIndex("is_resident")))
	        		.key("transport_payer").value(cuWaybill.getInt(cuWaybill.getColumnIndex("transport_payer")))
	        		.key("transport_expence").value(cuWaybill.getString(cuWaybill.getColumnIndex("transport_expence")))
	        		.key("sender").value(cuWaybill.getString(cuWaybill.getColumnIndex("sender")))
	        		.key("receiver").value(cuWaybill.getString(cuWaybill.getColumnIndex("receiver")))
	        		.key("comment").value(cuWaybill.getString(cuWaybill.getColumnIndex("comment")))
	        		.endObject();
	        	}
	        	cuWaybill.close();

	        	// The header cursor is closed before cu is reused for the lines. The close after
	        	// the if then closes the lines cursor, or the header cursor when no header row was
	        	// found.
	        	cu.close();
	        	cu = getDataFuncs().getCursor("SELECT product_id,store_id,quantity,discount,price FROM OutsFlow WHERE general_id="+mDoc_id);
	        	if(cu.moveToFirst()){
	        		// flow is written only when there is at least one line; a sale without
	        		// OutsFlow rows has no flow key at all.
	        		stringer.key("flow").array();
	        		do{
	            		stringer.object()
	                	.key("p_id").value(cu.getInt(cu.getColumnIndex("product_id")))
	                	.key("st_id").value(cu.getInt(cu.getColumnIndex("store_id")))
	                	.key("dsc").value(cu.getDouble(cu.getColumnIndex("discount")))
	                	.key("prc").value(cu.getDouble(cu.getColumnIndex("price")))
	                	.key("qnt").value(cu.getDouble(cu.getColumnIndex("quantity")))
	                	.endObject();
	        		}while(cu.moveToNext());
	        		stringer.endArray();
	        	}
	        	
	        	// Closes the productout value object and then the root; in the no-row case nothing
	        	// was opened and this is skipped.
	        	stringer.endObject().endObject();
        	}
        	
        	cu.close();
		}catch (Exception e) {
			e.printStackTrace();
			stringer = null;
		}
        
		return stringer;
	}

	/**
	 * Builds {"product_in": {"outs": {...}, "flow": [...]}} from GeneralDocs joined with
	 * ProductIns. The header still goes under outs and carries html, and each line from OutsFlow
	 * also carries a note and a sub_codes array.
	 */
	public JSONStringer getInJson(int mDoc_id){
		JSONStringer stringer = null;
		try{
			stringer = new JSONStringer();

			Cursor cu = getDataFuncs().getCursor("SELECT gd.purpose,strftime('%Y-%m-%d;%H_%M_%S',gd.tdate) AS tdate,gd.store_id,gd.staff_id, o.customer_id, o.amount, o.html " +
					"FROM GeneralDocs AS gd " +
					" INNER JOIN ProductIns AS o ON o.general_id=gd._id " +
					"WHERE gd._id="+mDoc_id+" LIMIT 1");
			if(cu.moveToFirst()){
				stringer.object().key("product_in");
				stringer.object().key("outs").object()
						.key("purpose").value(cu.getString(cu.getColumnIndex("purpose")))
						.key("date").value(cu.getString(cu.getColumnIndex("tdate")))
						.key("store_id").value(cu.getInt(cu.getColumnIndex("store_id")))
						.key("staff_id").value(cu.getInt(cu.getColumnIndex("staff_id")))
						.key("comp_code").value(company_code)

						.key("html").value(cu.getString(cu.getColumnIndex("html")))
						.key("amount").value(cu.getDouble(cu.getColumnIndex("amount")))

						.key("customer_id").value(cu.getInt(cu.getColumnIndex("customer_id")))
						.endObject();

				cu.close();
				// Lines are read from OutsFlow by general_id, the same line table used by the
				// sale, move and order builders.
				cu = getDataFuncs().getCursor("SELECT product_id,store_id,quantity,discount, price, note, sub_codes_data FROM OutsFlow WHERE general_id="+mDoc_id);
				if(cu.moveToFirst()){
					stringer.key("flow").array();
					do{
						stringer.object()
								.key("p_id").value(cu.getInt(cu.getColumnIndex("product_id")))
								.key("st_id").value(cu.getInt(cu.getColumnIndex("store_id")))
								.key("dsc").value(cu.getDouble(cu.getColumnIndex("discount")))
								.key("prc").value(cu.getDouble(cu.getColumnIndex("price")))
								.key("note").value(cu.getString(cu.getColumnIndex("note")))
								.key("qnt").value(cu.getDouble(cu.getColumnIndex("quantity")));
						// The key is written first and parseSubCodes supplies its value as an
						// array. Malformed sub_codes_data makes Gson throw an unchecked exception,
						// and the catch below then returns null for the whole document.
						stringer.key("sub_codes");
						String sub_codes_data = cu.getString(cu.getColumnIndex("sub_codes_data"));
						parseSubCodes(stringer,  sub_codes_data);

								// Closes the line object only after its sub_codes array is
								// complete.
								stringer.endObject();

					}while(cu.moveToNext());
					stringer.endArray();
				}

				stringer.endObject().endObject();
			}

			cu.close();
		}catch (Exception e) {
			e.printStackTrace();
			stringer = null;
		}

		return stringer;
	}

	/**
	 * Writes the JSON text stored for one line as an array value of {"id", "nm"} objects, so the
	 * stringer must sit just after a key. Only each parsed Id is copied. nm is the same for every
	 * entry: the current date, taken once before the loop and formatted dd-MM-yyyy in the device
	 * locale. A null list yields an empty array.
	 */
	private void parseSubCodes(JSONStringer stringer, String sub_codes_data) throws JSONException {

		Type collectionType = new TypeToken<ArrayList<SubCode>>(){}.getType();
		Gson gson = new Gson();
		ArrayList<SubCode> subCodeList = gson.fromJson(sub_codes_data, collectionType);
		// a line saved before OutsFlow had sub_codes_data holds NULL: it has no sub codes
		if (subCodeList == null) subCodeList = new ArrayList<SubCode>();
		stringer.array();
		Calendar c = Calendar.getInstance();
		Date currentTime = c.getTime();
		for (SubCode subCode: subCodeList) {
			stringer.object().key("id").value(subCode.Id).
					key("nm").value(new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(currentTime)).endObject();
		}

		stringer.endArray();
	}

	/**
	 * Builds {"move": {"outs": {...}, "flow": [...]}} from GeneralDocs joined with ProductsMove.
	 * The destination store store_to is sent under the key customer_id, and the lines are read
	 * from OutsFlow with the same five fields as a sale.
	 */
	public JSONStringer getMoveJson(int mDoc_id){
		JSONStringer stringer = null;
		try{
			stringer = new JSONStringer();

			Cursor cu = getDataFuncs().getCursor("SELECT gd.purpose,strftime('%Y-%m-%d;%H_%M_%S',gd.tdate) AS tdate,gd.store_id,gd.staff_id, o.store_to, o.amount " +
					"FROM GeneralDocs AS gd " +
					" INNER JOIN ProductsMove AS o ON o.general_id=gd._id " +
					"WHERE gd._id="+mDoc_id+" LIMIT 1");
			if(cu.moveToFirst()){
				stringer.object().key("move");
				stringer.object().key("outs").object()
						.key("purpose").value(cu.getString(cu.getColumnIndex("purpose")))
						.key("date").value(cu.getString(cu.getColumnIndex("tdate")))
						.key("store_id").value(cu.getInt(cu.getColumnIndex("store_id")))
						.key("staff_id").value(cu.getInt(cu.getColumnIndex("staff_id")))
						.key("comp_code").value(company_code)

						.key("amount").value(cu.getDouble(cu.getColumnIndex("amount")))

						.key("customer_id").value(cu.getInt(cu.getColumnIndex("store_to")))
						.endObject();

				cu.close();
				cu = getDataFuncs().getCursor("SELECT product_id,store_id,quantity,discount,price FROM OutsFlow WHERE general_id="+mDoc_id);
				if(cu.moveToFirst()){
					stringer.key("flow").array();
					do{
						stringer.object()
								.key("p_id").value(cu.getInt(cu.getColumnIndex("product_id")))
								.key("st_id").value(cu.getInt(cu.getColumnIndex("store_id")))
								.key("dsc").value(cu.getDouble(cu.getColumnIndex("discount")))
								.key("prc").value(cu.getDouble(cu.getColumnIndex("price")))
								.key("qnt").value(cu.getDouble(cu.getColumnIndex("quantity")))
								.endObject();
					}while(cu.moveToNext());
					stringer.endArray();
				}

				stringer.endObject().endObject();
			}

			cu.close();
		}catch (Exception e) {
			e.printStackTrace();
			stringer = null;
		}

		return stringer;
	}

	/**
	 * Builds {"order": {"outs": {...}, "flow": [...]}} from GeneralDocs joined with Orders. The
	 * header has the same fields as a sale, including pay_type, discount from discount_percent,
	 * price_type_id and pay_days, but there are no moneyin or waybill parts.
	 */
	public JSONStringer getOrderJson(int mDoc_id){
		JSONStringer stringer = null;
        try{
        	stringer = new JSONStringer();
        	
        	Cursor cu = getDataFuncs().getCursor("SELECT gd.purpose,strftime('%Y-%m-%d;%H_%M_%S',gd.tdate) AS tdate,gd.store_id,gd.staff_id, o.customer_id, o.amount, o.pay_type,o.discount_percent,o.price_type_id,o.pay_days " +
        			"FROM GeneralDocs AS gd " +
        			" INNER JOIN Orders AS o ON o.general_id=gd._id " +
        			"WHERE gd._id="+mDoc_id+" LIMIT 1");
        	if(cu.moveToFirst()){
	        	stringer.object().key("order");
	        	stringer.object().key("outs").object()
	        	.key("purpose").value(cu.getString(cu.getColumnIndex("purpose")))
	        	.key("date").value(cu.getString(cu.getColumnIndex("tdate")))
	        	.key("store_id").value(cu.getInt(cu.getColumnIndex("store_id")))
	        	.key("staff_id").value(cu.getInt(cu.getColumnIndex("staff_id")))
	        	.key("comp_code").value(company_code)
	        	
	        	.key("amount").value(cu.getDouble(cu.getColumnIndex("amount")))
	        	.key("pay_type").value(cu.getInt(cu.getColumnIndex("pay_type")))
	        	.key("discount").value(cu.getInt(cu.getColumnIndex("discount_percent")))
	        	.key("price_type_id").value(cu.getInt(cu.getColumnIndex("price_type_id")))
	        	.key("pay_days").value(cu.getInt(cu.getColumnIndex("pay_days")))
	        	.key("customer_id").value(cu.getInt(cu.getColumnIndex("customer_id")))
	        	.endObject();
	        	
	        	
	        	
	        	cu.close();
	        	cu = getDataFuncs().getCursor("SELECT product_id,store_id,quantity,discount,price FROM OutsFlow WHERE general_id="+mDoc_id);
	        	if(cu.moveToFirst()){
	        		stringer.key("flow").array();
	        		do{
	            		stringer.object()
	                	.key("p_id").value(cu.getInt(cu.getColumnIndex("product_id")))
	                	.key("st_id").value(cu.getInt(cu.getColumnIndex("store_id")))
	                	.key("dsc").value(cu.getDouble(cu.getColumnIndex("discount")))
	                	.key("prc").value(cu.getDouble(cu.getColumnIndex("price")))
	                	.key("qnt").value(cu.getDouble(cu.getColumnIndex("quantity")))
	                	.endObject();
	        		}while(cu.moveToNext());
	        		stringer.endArray();
	        	}
	        	
	        	stringer.endObject().endObject();
        	}
        	
        	cu.close();
		}catch (Exception e) {
			e.printStackTrace();
			stringer = null;
		}
        
		return stringer;
	}
	
	/**
	 * Builds {"inventory": {purpose, date, store_id, staff_id, comp_code}, "barcodes": [...]} from
	 * the document and its InventoryInventarizationFlow rows. The endObject after comp_code closes
	 * the inventory value, so barcodes is a sibling key on the root, and the final endObject
	 * closes the root.
	 */
	public JSONStringer getInvInventoryJson(long mDoc_id){
		JSONStringer stringer = null;
		try{
			stringer = new JSONStringer();

			Cursor cu = getDataFuncs().getCursor("SELECT gd.purpose,strftime('%Y-%m-%d;%H_%M_%S',gd.tdate) AS tdate,gd.store_id,gd.staff_id " +
					"FROM GeneralDocs AS gd " +
					" INNER JOIN InventoryInventarization AS i ON i.general_id=gd._id " +
					"WHERE gd._id="+mDoc_id+" LIMIT 1");
			// On a fresh cursor moveToNext lands on the first row just as moveToFirst would. The
			// inner join matches only when an InventoryInventarization row exists, though none of
			// its columns are read.
			if(cu.moveToNext()){
				stringer.object().key("inventory");
				stringer.object().key("purpose").value(cu.getString(cu.getColumnIndex("purpose")))
						.key("date").value(cu.getString(cu.getColumnIndex("tdate")))
						.key("store_id").value(cu.getInt(cu.getColumnIndex("store_id")))
						.key("staff_id").value(cu.getInt(cu.getColumnIndex("staff_id")))
						.key("comp_code").value(company_code)
						.endObject();

				// Flow rows are read with SELECT * and fetched by name; each row gives five
				// integer ids.
				Cursor cuflow = getDataFuncs().getCursor("SELECT * FROM InventoryInventarizationFlow WHERE general_id="+mDoc_id);
				if(cuflow.moveToFirst()){
					stringer.key("barcodes").array();
					do{
						stringer.object()
								.key("inventory_barcode_id").value(cuflow.getInt(cuflow.getColumnIndex("inventory_barcode_id")))
								.key("staff_id").value(cuflow.getInt(cuflow.getColumnIndex("staff_id")))
								.key("real_department_id").value(cuflow.getInt(cuflow.getColumnIndex("real_department_id")))
								.key("real_staff_id").value(cuflow.getInt(cuflow.getColumnIndex("real_staff_id")))
								.key("department_id").value(cuflow.getInt(cuflow.getColumnIndex("department_id")))

								.endObject();
					}while(cuflow.moveToNext());
					stringer.endArray();
				}
				cuflow.close();
				stringer.endObject();
			}
			cu.close();
		}catch (Exception e) {
			e.printStackTrace();
			stringer = null;
		}
        
		return stringer;
	}
	
	
	/**
	 * Builds {"inventory": {..., type, inv_staff_id, group_id}, "barcodes": [{p_id, b_c}]} from
	 * SetInventories and its lines, with the same sibling layout as getInvInventoryJson.
	 */
	public JSONStringer getSetInventoryJson(long mDoc_id){
		JSONStringer stringer = null;
        try{
        	stringer = new JSONStringer();
        	
        	// i.staff_id is aliased inv_staff because gd.staff_id is also selected; without the
        	// alias, getColumnIndex("staff_id") could not tell the two columns apart.
        	Cursor cu = getDataFuncs().getCursor("SELECT gd.purpose,strftime('%Y-%m-%d;%H_%M_%S',gd.tdate) AS tdate,gd.store_id,gd.staff_id,i.group_id ,i.staff_id AS inv_staff, i.type " +
        			"FROM GeneralDocs AS gd " +
        			" INNER JOIN SetInventories AS i ON i.general_id=gd._id " +
        			"WHERE gd._id="+mDoc_id+" LIMIT 1");
        	if(cu.moveToNext()){
	        	stringer.object().key("inventory");
	        	stringer.object().key("purpose").value(cu.getString(cu.getColumnIndex("purpose")))
	        	.key("date").value(cu.getString(cu.getColumnIndex("tdate")))
	        	.key("store_id").value(cu.getInt(cu.getColumnIndex("store_id")))
	        	.key("staff_id").value(cu.getInt(cu.getColumnIndex("staff_id")))
	        	.key("comp_code").value(company_code)
	        	.key("type").value(cu.getInt(cu.getColumnIndex("type")))
	        	.key("inv_staff_id").value(cu.getInt(cu.getColumnIndex("inv_staff")))
	        	.key("group_id").value(cu.getInt(cu.getColumnIndex("group_id")))
	        	.endObject();
	        	
	        	cu.close();
	        	// Lines come from InventoryInventoryFlow, a different table from the
	        	// InventoryInventarizationFlow read by getInvInventoryJson; each gives a product
	        	// id and the barcode text.
	        	cu = getDataFuncs().getCursor("SELECT product_id,barcode FROM InventoryInventoryFlow WHERE general_id="+mDoc_id);
	        	if(cu.moveToFirst()){
	        		stringer.key("barcodes").array();
	        		do{
	            		stringer.object()
	                	.key("p_id").value(cu.getInt(cu.getColumnIndex("product_id")))
	                	.key("b_c").value(cu.getString(cu.getColumnIndex("barcode")))
	                	.endObject();
	        		}while(cu.moveToNext());
	        		stringer.endArray();
	        	}
	        	stringer.endObject();
        	}
        	
        	
        	
        	cu.close();
		}catch (Exception e) {
			e.printStackTrace();
			stringer = null;
		}
        
		return stringer;
	}
	
	/**
	 * Builds {"inventory": {..., group_id}, "flow": [{p_id, dt, rst}]} from Inventories and
	 * InventoryFlow. Each line carries its own flow_date, in the same strftime form as the header
	 * date, and its current_rest as a double.
	 */
	public JSONStringer getInventoryJson(long mDoc_id){		
		JSONStringer stringer = null;
        try{
        	stringer = new JSONStringer();
        	
        	Cursor cu = getDataFuncs().getCursor("SELECT gd.purpose,strftime('%Y-%m-%d;%H_%M_%S',gd.tdate) AS tdate,gd.store_id,gd.staff_id,i.group_id " +
        			"FROM GeneralDocs AS gd " +
        			" INNER JOIN Inventories AS i ON i.general_id=gd._id " +
        			"WHERE gd._id="+mDoc_id+" LIMIT 1");
        	if(cu.moveToFirst()){
	        	stringer.object().key("inventory");
	        	stringer.object().key("purpose").value(cu.getString(cu.getColumnIndex("purpose")))
	        	.key("date").value(cu.getString(cu.getColumnIndex("tdate")))
	        	.key("store_id").value(cu.getInt(cu.getColumnIndex("store_id")))
	        	.key("staff_id").value(cu.getInt(cu.getColumnIndex("staff_id")))
	        	.key("comp_code").value(company_code)
	        	.key("group_id").value(cu.getInt(cu.getColumnIndex("group_id")))
	        	.endObject();
	        	
	        	cu.close();
	        	cu = getDataFuncs().getCursor("SELECT product_id,strftime('%Y-%m-%d;%H_%M_%S',flow_date) AS flow_date,current_rest FROM InventoryFlow WHERE general_id="+mDoc_id);
	        	if(cu.moveToFirst()){
	        		stringer.key("flow").array();
	        		do{
	            		stringer.object()
	                	.key("p_id").value(cu.getInt(cu.getColumnIndex("product_id")))
	                	.key("dt").value(cu.getString(cu.getColumnIndex("flow_date")))
	                	.key("rst").value(cu.getDouble(cu.getColumnIndex("current_rest")))
	                	.endObject();
	        		}while(cu.moveToNext());
	        		stringer.endArray();
	        	}
	        	// Closes the root; the inventory value was already closed after group_id, so flow
	        	// sits beside it.
	        	stringer.endObject();
        	}
        	
        	
        	
        	cu.close();
		}catch (Exception e) {
			e.printStackTrace();
			stringer = null;
		}
        
		return stringer;
	}
}
