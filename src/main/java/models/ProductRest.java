package models;

public class ProductRest {
	public int ProductId;
	public Double Rest;
}
