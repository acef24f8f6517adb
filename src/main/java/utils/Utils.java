/*
 * Collects static helpers for an Android app: tolerant number parsing, array and adapter lookups,
 * keyboard control, weighted-barcode splitting, MIME lookup, and an HTML invoice writer that
 * builds a DOM with getXml and runs it through a bundled XSL asset into a file on external
 * storage. A small instance part handles Wi-Fi. isWiFiEnabled must run before enableWiFi or
 * disableWiFi, because it is the only place that sets the shared wifimanager field. Most parse and
 * lookup helpers return a fallback value instead of throwing.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.SimpleAdapter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Utils {
	/**
	 * Set only by isWiFiEnabled; until that call runs, enableWiFi and disableWiFi see null and
	 * silently do nothing.
	 */
	private WifiManager wifimanager;
	private Context mContext;
	
	/**
	 * Leaves mContext null, so isWiFiEnabled would throw NullPointerException on an instance built
	 * this way; the static helpers need no instance.
	 */
	public Utils() {
		
	}	

	public Utils(Context context) {
		mContext = context;
	}	
	
	public boolean isWiFiEnabled(){
		// Fetches the service on every call and caches it in wifimanager, which the enable and
		// disable methods depend on.
		wifimanager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		return wifimanager.isWifiEnabled();
	}

	public void enableWiFi(){
		// The null check covers an instance on which isWiFiEnabled was never called.
		if(wifimanager != null){
			wifimanager.setWifiEnabled(true);
		}
	}

	public void disableWiFi(){
		if(wifimanager != null){
			wifimanager.setWifiEnabled(false);
		}
	}

	// parsing string to integer
	public static Integer tryParse(String text) {
		Integer result = 0;
		try {
			// Any unparseable text, including null, yields 0, so the caller cannot tell bad input
			// from a real "0".
			result = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			result = 0;
		}
		return result;
	}

	// parsing string to integer
	public static Integer tryNegativeParse(String text) {
		Integer result = -1;
		try {
			// Falls back to -1 so bad input differs from zero, though the text "-1" also returns
			// -1.
			result = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			result = -1;
		}
		return result;
	}

	// parsing string to double
	public static Double tryDoubleParse(String text) {
		Double result = 0.0;
		try {
			// For example "3.5" gives 3.5 and "abc" gives 0.0.
			result = Double.parseDouble(text);
		} catch (NumberFormatException e) {
			result = 0.0;
		}
		return result;
	}

	// join array of strings
	public static String join(String r[], String d) {

		StringBuffer sb = new StringBuffer();
		// The delimiter goes before every element but the first: {"a","b","c"} with "," gives
		// "a,b,c", and an empty array gives "".
		for (int i = 0; i < r.length; i++) {
			if (i != 0)
				sb.append(d);
			sb.append(r[i]);
		}
		return sb.toString();
	}

	// array of CharSequence
	public static CharSequence[] toCharSequence(ArrayList<String> arr) {

		CharSequence[] sq = new CharSequence[arr.size()];
		int i = 0;
		for (String str : arr) {
			sq[i] = str;
			i++;
		}

		return sq;
	}

	//get position of adapter by item id
	public static int getAdapterPositionById(BaseAdapter adapter, long id) throws NoSuchElementException{
		// Linear scan with the first match winning on duplicate ids; absence throws
		// NoSuchElementException rather than returning a sentinel.
		int count = adapter.getCount();
		for(int i=0;i<count;i++){
			if(id == adapter.getItemId(i))  return i;
		}
		throw new NoSuchElementException();
	}	

	//get position of cursor by _id, 0 if not found
	public static int getCursorPositionById(Cursor cursor, int id){
		// Moves the cursor, leaving it on the matched row or past the last row. A miss or an empty
		// cursor returns 0, the same as a match on the first row. The cursor needs an "_id"
		// column.
		if (cursor.moveToFirst()) {
			do {
				int resId = cursor.getInt(cursor
						.getColumnIndex("_id"));

				if (resId == id) {
					return cursor.getPosition();
				}
			} while (cursor.moveToNext());
		}
		return 0;
	}	
	
	//get position of simpleadapter by id
	public static int getSimpleAdapterPositionById(SimpleAdapter adapter, long id) throws NoSuchElementException{
		int count = adapter.getCount();
		for(int i=0;i<count;i++){
			// Each item must be a HashMap whose "id" value is decimal integer text; other text
			// makes parseInt throw NumberFormatException, and a missing key reaches parseInt as
			// null.
			HashMap<String, String> item = (HashMap<String, String>)adapter.getItem(i);
			if(id == Integer.parseInt(item.get("id")))  return i;
		}
		throw new NoSuchElementException();
	}

	// get settings
	public static SharedPreferences getSettings(Context ctx) {

		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	//hide/show keyboard
	public static void ShowHideKeyboard(boolean isShow, EditText editText, Context ctx) {
		InputMethodManager imm = (InputMethodManager) ctx
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (isShow) {
			// Toggles rather than shows, so calling this while the keyboard is already up can hide
			// it; the EditText is used only when hiding.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		} else {
			imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
		}		
	}	
	
	//hide/show keyboard
	public static void ShowHideKeyboard(boolean isShow, View view, Context ctx) {
		InputMethodManager imm = (InputMethodManager) ctx
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (isShow) {
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		} else {
			imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		}		
	}	
	
	//hide barcode keyboard
	public static void HideBarcodeKeyboard(EditText editText, Context ctx) {
		InputMethodManager imm = (InputMethodManager) ctx
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides only when the input method manager reports itself active; otherwise the call is
		// skipped.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
		}		
	}	
	
	// get decimal number format by count
	public static String getDecimaNumberZeros(int count){
		// Builds a pattern string: count 2 gives "#.##", and count 0 gives "#.".
		String format = "";
		for(int i = 0; i < count; i++){
			format +="#";
		}
		return "#."+format;
	}
	
	public static NumberFormat getNumberFormat(){
		// Locale.US fixes '.' as the decimal separator and ',' for grouping, whatever the device
		// locale.
		return NumberFormat.getNumberInstance(Locale.US);
	}

	
	/**
	 * Returns a new array one element shorter with the same component type, so callers can cast
	 * the result to String[]. For example {"a","b","c"} with index 1 copies "a", then "c", giving
	 * {"a","c"}.
	 */
	public static Object remove(String arr[], int index) {

		int length = arr.length;
		if (index < 0 || index >= length)
			throw new IndexOutOfBoundsException("Index: " + index
					+ ", Length: " + length);

		Class clz = arr.getClass().getComponentType();
		Object newArray = Array.newInstance(clz, length - 1);
		System.arraycopy(arr, 0, newArray, 0, index);
		// When the last element is removed, nothing follows it, so the second copy is skipped.
		if (index < length - 1)
			System.arraycopy(arr, index + 1, newArray, index, length - index
					- 1);
		return newArray;
	}

	public static String convertStreamToString(InputStream in) {
		// Uses the platform default charset. Every line gets "\n" appended, so "\r\n" endings
		// become "\n" and the last line gains a trailing newline. On IOException the text read so
		// far is returned.
		BufferedReader bReader = new BufferedReader(new InputStreamReader(in));
		StringBuilder bStringBuilder = new StringBuilder();
		String line = null;
		try {
			while ((line = bReader.readLine()) != null) {
				bStringBuilder.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closes the given stream whether or not reading succeeded, so the caller must not
				// reuse it.
				in.close();
				bReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bStringBuilder.toString();
	}

	public static HashMap<String, Object> getPLUCode(String weightBarcode,
			String weightBarcodePrefix, String weightBarcodeFormat) {
		HashMap<String, Object> pluInfo = new HashMap<String, Object>();
		// Only 13-character codes are split. The format gives the prefix, PLU and weight lengths
		// as three digits; the default 2,5,5 uses 12 characters, and the 13th is never read. For
		// example "2012345006789" with prefix "20" gives plu 12345 and weight 678.0, the raw
		// digits with no scaling.
		int lenWeightBarcode = weightBarcode.length();

		if (lenWeightBarcode == 13) {
			int prefLen = 2, pluLen = 5, weightLen = 5;

			// A format of any other length keeps the defaults. A non-digit character, or lengths
			// summing past 13, throws an exception that is not caught here.
			if (weightBarcodeFormat.length() == 3) {
				prefLen = Integer.valueOf(weightBarcodeFormat.substring(0, 1));
				pluLen = Integer.valueOf(weightBarcodeFormat.substring(1, 2));
				weightLen = Integer
						.valueOf(weightBarcodeFormat.substring(2, 3));
			}

			String prefix = weightBarcode.substring(0, prefLen);
			if (prefix.contentEquals(weightBarcodePrefix)) {

				int plu = Integer.parseInt(weightBarcode.substring(prefLen,
						prefLen + pluLen));
				double weight = Double.parseDouble(weightBarcode.substring(
						prefLen + pluLen, prefLen + pluLen + weightLen));
				pluInfo.put("plu", plu);
				pluInfo.put("weight", weight);
			} else {
				// A prefix mismatch gives the same result as a wrong length: plu -1 and weight
				// 0.0.
				pluInfo.put("plu", -1);
				pluInfo.put("weight", 0.0);
			}
		} else {
			pluInfo.put("plu", -1);
			pluInfo.put("weight", 0.0);
		}
		return pluInfo;
	}

	public static String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			// Returns null when the extension has no known MIME type.
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;
	}	
	
	public static HashMap<String, Object> getProductRow(
			ArrayList<HashMap<String, Object>> products, int productId) {

		HashMap<String, Object> product = null;
		for (HashMap<String, Object> objProduct : products) {
			// Unboxes "product_id" and compares by value; a row without that key throws
			// NullPointerException. Returns the first match, or null if none matches.
			if ((Integer) objProduct.get("product_id") == productId) {
				product = objProduct;
				break;
			}
		}

		return product;
	}

	// create html invoice
	public static boolean createHtml(Context context,
			HashMap<String, Object> hmCheque) {
		try {
			TransformerFactory tfactory = TransformerFactory.newInstance();

			InputStream xsl = context.getAssets().open("ibazar_invoice.xsl");
			Source xsltSource = new StreamSource(xsl);
			Transformer transformer;
			try {
				// The XSL asset is compiled here and closed in finally even if compilation fails.
				transformer = tfactory.newTransformer(xsltSource);
			} finally {
				xsl.close();
			}

			String fname = "invoice";
			Document xml = getXml(hmCheque);
			// getXml returns null on any failure, such as a missing key, and that becomes false
			// here.
			if (xml == null)
				return false;
			Source xmlSource = new DOMSource(xml);

			// mkdir creates only the last folder level. The file name is fixed, so each call
			// replaces the previous invoice.
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/FINA";

			File dir = new File(path);
			if (!dir.isDirectory()) {
				dir.mkdir();
			}

			File f = new File(path, fname + ".html");

			if (!f.exists()) {
				f.createNewFile();
			}

			// StreamResult writes over an existing file's content, so createNewFile above matters
			// only when the file is absent.
			Result result = new StreamResult(f);

			transformer.transform(xmlSource, result);

		} catch (Exception ex) {
			ex.printStackTrace();
			// Any exception, including the transform itself, is printed and reported as false.
			return false;
		}
		return true;
	}

	public static byte[] getBytes(InputStream is) throws IOException {

		int len;
		int size = 1024;
		byte[] buf;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		buf = new byte[size];
		// Reads in 1024-byte chunks until read returns -1; the stream is left open for the caller
		// to close.
		while ((len = is.read(buf, 0, size)) != -1)
			bos.write(buf, 0, len);
		buf = bos.toByteArray();

		return buf;
	}

	/**
	 * Builds a "data" root holding company and vendor fields, a "products" list, then full_summ,
	 * image and tdate, in that order, which is the element order the XSL sees.
	 */
	private static Document getXml(HashMap<String, Object> hmCheque) {
		Document doc = null;

		try {
			// Creating an empty XML Document

			// We need a Document
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			doc = docBuilder.newDocument();

			// Creating the XML tree

			// create the root element node
			Element root = doc.createElement("data");
			doc.appendChild(root);

			Element company_name = doc.createElement("company_name");
			// Each top-level value goes through toString, so a missing key throws
			// NullPointerException, caught below, and the whole document becomes null.
			company_name.appendChild(doc.createTextNode(hmCheque.get(
					"company_name").toString()));
			root.appendChild(company_name);

			Element company_code = doc.createElement("company_code");
			company_code.appendChild(doc.createTextNode(hmCheque.get(
					"company_code").toString()));
			root.appendChild(company_code);

			Element company_phone = doc.createElement("company_phone");
			company_phone.appendChild(doc.createTextNode(hmCheque.get(
					"company_phone").toString()));
			root.appendChild(company_phone);

			Element company_address = doc.createElement("company_address");
			company_address.appendChild(doc.createTextNode(hmCheque.get(
					"company_address").toString()));
			root.appendChild(company_address);

			Element vendor_name = doc.createElement("vendor_name");
			vendor_name.appendChild(doc.createTextNode(hmCheque.get(
					"vendor_name").toString()));
			root.appendChild(vendor_name);

			Element vendor_code = doc.createElement("vendor_code");
			vendor_code.appendChild(doc.createTextNode(hmCheque
					.get("vendor_code").toString()));
			root.appendChild(vendor_code);

			Element products = doc.createElement("products");
			root.appendChild(products);

			// Fetching products from hashMap
			@SuppressWarnings("unchecked")
			ArrayList<HashMap<String, Object>> objProducts = (ArrayList<HashMap<String, Object>>) hmCheque
					.get("products");

			for (Iterator<HashMap<String, Object>> iter = objProducts
					.iterator(); iter.hasNext();) {

				HashMap<String, Object> prod_obj = iter.next();

				Element product = doc.createElement("product");
				products.appendChild(product);

				Element prodcut_name = doc.createElement("name");
				// Product fields are cast to String, unlike the top-level values, so they must
				// already be strings; any other type throws ClassCastException and the document
				// becomes null.
				prodcut_name.appendChild(doc.createTextNode((String) prod_obj
						.get("name")));
				product.appendChild(prodcut_name);

				Element summ = doc.createElement("summ");
				summ.appendChild(doc.createTextNode((String) prod_obj
						.get("summ")));
				product.appendChild(summ);

				Element quantity = doc.createElement("quantity");
				quantity.appendChild(doc.createTextNode((String) prod_obj
						.get("quantity")));
				product.appendChild(quantity);

				Element unit_name = doc.createElement("unit_name");
				unit_name.appendChild(doc.createTextNode((String) prod_obj
						.get("unit_name")));
				product.appendChild(unit_name);

				Element price = doc.createElement("price");
				price.appendChild(doc.createTextNode((String) prod_obj
						.get("price")));
				product.appendChild(price);
			}

			Element full_summ = doc.createElement("full_summ");
			full_summ.appendChild(doc.createTextNode(hmCheque.get("full_summ").toString()));
			root.appendChild(full_summ);

			Element image = doc.createElement("image");
			image.appendChild(doc.createTextNode(hmCheque.get("image").toString()));
			root.appendChild(image);

			Element tdate = doc.createElement("tdate");
			tdate.appendChild(doc.createTextNode(hmCheque.get("tdate").toString()));
			root.appendChild(tdate);

		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure discards the partial tree so the caller sees null instead of an
			// incomplete document.
			doc = null;
		}
		return doc;
	}
	

}
