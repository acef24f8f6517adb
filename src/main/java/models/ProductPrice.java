package models;

public class ProductPrice {
	public int ProductId;
	public int PriceId;
	public double Value;
}
