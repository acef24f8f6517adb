/*
 * Stand-in for the company's accounting server that sync.Sync talks to (the real service cannot be
 * had here). It serves the calls under /InventoryService/DataService.svc/ on 127.0.0.1 from its own
 * data file (stubs/data.json), keeps the stock per product and store in memory, prints every
 * document it takes (one line: method and body) and applies sales (SetOut), purchases (SetIn) and
 * moves (SetMove) to that stock. The company code in the URLs is not checked; dates are ignored
 * (rests are the current stock). Use: new AccountingService(port, dataFile).start() / stop(), or
 * main with the port (default 8090; 0 = any free port) and optionally the data file.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class AccountingService {

	public static final String ROOT = "/InventoryService/DataService.svc/";

	private final int mPort;
	private final JsonObject mData;
	private final Map<String, Double> mStock = new HashMap<String, Double>();
	private HttpServer mServer;

	public AccountingService(int port, String dataFile) throws IOException {
		mPort = port;
		byte[] raw = Files.readAllBytes(Paths.get(dataFile == null ? "stubs/data.json" : dataFile));
		mData = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
		for (JsonElement e : list("Stock")) {
			JsonObject s = e.getAsJsonObject();
			addStock(num(s, "ProductId"), num(s, "StoreId"), s.get("Amount").getAsDouble());
		}
	}

	public void start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort), 0);
		mServer.createContext(ROOT, this::handle);
		mServer.start();
	}

	public void stop() {
		if (mServer != null) mServer.stop(0);
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		AccountingService service = new AccountingService(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
				args.length > 1 ? args[1] : "stubs/data.json");
		service.start();
		System.out.println("AccountingService on http://127.0.0.1:" + service.getPort() + ROOT);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String[] parts = ex.getRequestURI().getPath().substring(ROOT.length()).split("/");
		int status = 200;
		JsonElement answer;
		try {
			if ("POST".equals(ex.getRequestMethod())) {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				System.out.println(parts[0] + " " + body);
				answer = post(parts[0], JsonParser.parseString(body).getAsJsonObject());
			} else {
				answer = get(parts);
			}
			if (answer == null) status = 404;
		} catch (RuntimeException e) {
			answer = null;
			status = 400;
		}
		byte[] out = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	// parts: method, "param=<company>", arguments...
	private JsonElement get(String[] parts) {
		switch (parts[0]) {
		case "GetCustomers":
			return mData.get("Customers");
		case "GetCompanyData":
			return mData.get("Company");
		case "GetCars":
			return mData.get("Cars");
		case "GetBooks":
			return pick("Prices", "Stores", "Staffs", "Params", "Cashes", "SubCodes", "Departments");
		case "GetProducts": {
			JsonObject sync = pick("Groups", "Barcodes", "ProductPrices");
			JsonArray products = new JsonArray();
			for (JsonElement e : list("Products")) {
				JsonObject p = e.getAsJsonObject().deepCopy();
				p.addProperty("Rest", rest(num(p, "Id"), 0));
				products.add(p);
			}
			sync.add("Products", products);
			return sync;
		}
		case "GetProductRest":
			return new JsonPrimitive(rest(Integer.parseInt(parts[2]), Integer.parseInt(parts[3])));
		case "GetMoveRest": {
			int store = Integer.parseInt(parts[2]);
			JsonArray res = new JsonArray();
			for (JsonElement e : list("Products")) {
				int id = num(e.getAsJsonObject(), "Id");
				double r = rest(id, store);
				if (r <= 0) continue;
				JsonObject f = new JsonObject();
				f.addProperty("Id", id);
				f.addProperty("Price", price(id, 1));
				f.addProperty("Amount", r);
				res.add(f);
			}
			return res;
		}
		case "GetInventoryProductsRest": {
			// the last segment (0/1: sub codes counted) makes no difference here
			JsonObject group = find("Groups", "Id", parts[2]);
			int store = Integer.parseInt(parts[3]);
			JsonArray res = new JsonArray();
			for (JsonElement e : list("Products")) {
				JsonObject p = e.getAsJsonObject();
				if (group == null || !p.get("Path").getAsString().startsWith(group.get("Path").getAsString() + "#")) continue;
				JsonObject r = new JsonObject();
				r.addProperty("ProductId", num(p, "Id"));
				r.addProperty("Rest", rest(num(p, "Id"), store));
				res.add(r);
			}
			return res;
		}
		case "GetProductsRestByStores": {
			int product = Integer.parseInt(parts[2]), store = Integer.parseInt(parts[3]);
			JsonArray res = new JsonArray();
			for (JsonElement e : list("Stores")) {
				JsonObject s = e.getAsJsonObject();
				if (store != 0 && num(s, "Id") != store) continue;
				JsonObject r = new JsonObject();
				r.addProperty("StoreName", s.get("Name").getAsString());
				r.addProperty("Rest", rest(product, num(s, "Id")));
				res.add(r);
			}
			return res;
		}
		case "GetInventoryBarcodes": {
			JsonArray res = new JsonArray();
			for (JsonElement e : list("InventoryBarcodes")) {
				JsonObject b = new JsonObject();
				b.add("ProductId", e.getAsJsonObject().get("ProductId"));
				b.add("Barcode", e.getAsJsonObject().get("Barcode"));
				res.add(b);
			}
			return res;
		}
		case "GetInventoryBarcode":
		case "GetInventoryBarcodeDetail":
			return inventoryDetail(parts[2]);
		default:
			return null;
		}
	}

	private JsonElement post(String method, JsonObject doc) {
		switch (method) {
		case "SetOut":
			applyFlow(doc.getAsJsonObject("productout"), -1, 0);
			break;
		case "SetIn":
			applyFlow(doc.getAsJsonObject("product_in"), 1, 0);
			break;
		case "SetMove": {
			// lines leave the document's store (outs.store_id) for the store in outs.customer_id;
			// the app writes the receiving store into every line's st_id
			JsonObject move = doc.getAsJsonObject("move");
			applyFlow(move, -1, num(move.getAsJsonObject("outs"), "store_id"));
			applyFlow(move, 1, num(move.getAsJsonObject("outs"), "customer_id"));
			break;
		}
		case "SetNewContragent":
			return newCustomer(doc.getAsJsonObject("customer"));
		case "SetOrder":
		case "SetMoneyIn":
		case "SetInventory":
		case "SetSetInventory":
		case "SetInvInventory":
			break;
		default:
			return null;
		}
		return new JsonPrimitive(true);
	}

	private void applyFlow(JsonObject doc, int sign, int store) {
		if (!doc.has("flow")) return;
		for (JsonElement e : doc.getAsJsonArray("flow")) {
			JsonObject line = e.getAsJsonObject();
			addStock(num(line, "p_id"), store != 0 ? store : num(line, "st_id"), sign * line.get("qnt").getAsDouble());
		}
	}

	private JsonObject newCustomer(JsonObject c) {
		String code = c.has("code") ? c.get("code").getAsString().trim() : "";
		JsonObject res = new JsonObject();
		if (code.isEmpty() || find("Customers", "Code", code) != null) {
			res.addProperty("Id", 0);
			res.addProperty("Name", code.isEmpty() ? "კოდი ცარიელია" : "ამ კოდით კონტრაგენტი უკვე არსებობს");
			res.addProperty("Code", "");
			return res;
		}
		int id = 0;
		for (JsonElement e : list("Customers")) id = Math.max(id, num(e.getAsJsonObject(), "Id"));
		res.addProperty("Id", id + 1);
		res.addProperty("Name", c.has("name") ? c.get("name").getAsString() : "");
		res.addProperty("Code", code);
		res.addProperty("Address", c.has("address") ? c.get("address").getAsString() : "");
		res.addProperty("Discount", 0);
		res.addProperty("PriceId", 1);
		res.addProperty("Path", "0#2#5");
		list("Customers").add(res);
		return res;
	}

	// BarcodeId is the place in the GetInventoryBarcodes list, counted from 1 as the app numbers them
	private JsonObject inventoryDetail(String barcode) {
		JsonArray all = list("InventoryBarcodes");
		for (int i = 0; i < all.size(); i++) {
			JsonObject b = all.get(i).getAsJsonObject();
			if (!b.get("Barcode").getAsString().equals(barcode)) continue;
			JsonObject p = find("Products", "Id", b.get("ProductId").getAsString());
			JsonObject res = new JsonObject();
			res.addProperty("Name", p.get("Name").getAsString());
			res.addProperty("Code", p.get("Code").getAsString());
			res.addProperty("Department", find("Departments", "Id", b.get("DepartmentId").getAsString()).get("Name").getAsString());
			res.addProperty("Staff", find("Staffs", "Id", b.get("StaffId").getAsString()).get("Name").getAsString());
			res.addProperty("ExplDate", b.get("ExplDate").getAsString());
			res.addProperty("BarcodeId", i + 1);
			res.add("DepartmentId", b.get("DepartmentId"));
			res.add("StaffId", b.get("StaffId"));
			return res;
		}
		return null;
	}

	private double rest(int product, int store) {
		if (store != 0) {
			Double r = mStock.get(product + "/" + store);
			return r == null ? 0 : r;
		}
		double sum = 0;
		for (JsonElement e : list("Stores")) sum += rest(product, num(e.getAsJsonObject(), "Id"));
		return Math.round(sum * 1000) / 1000.0;
	}

	private void addStock(int product, int store, double amount) {
		mStock.put(product + "/" + store, Math.round((rest(product, store) + amount) * 1000) / 1000.0);
	}

	private double price(int product, int priceId) {
		for (JsonElement e : list("ProductPrices")) {
			JsonObject p = e.getAsJsonObject();
			if (num(p, "ProductId") == product && num(p, "PriceId") == priceId) return p.get("Value").getAsDouble();
		}
		return 0;
	}

	private JsonObject pick(String... names) {
		JsonObject res = new JsonObject();
		for (String name : names) res.add(name, mData.get(name));
		return res;
	}

	private JsonObject find(String list, String field, String value) {
		for (JsonElement e : list(list)) {
			JsonObject o = e.getAsJsonObject();
			if (o.has(field) && o.get(field).getAsString().equals(value)) return o;
		}
		return null;
	}

	private JsonArray list(String name) {
		return mData.getAsJsonArray(name);
	}

	private static int num(JsonObject o, String field) {
		return o.get(field).getAsInt();
	}
}
