package models;

import java.util.List;

public class SyncProduct {
	public List<Group> Groups;
	public List<Product> Products;
	public List<Barcode> Barcodes;
	public List<ProductPrice> ProductPrices;
}
