package models;

public class Barcode {
	public int ProductId;
	public String Barcode;
}
