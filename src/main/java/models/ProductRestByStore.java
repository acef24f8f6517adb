package models;

public class ProductRestByStore {
	public String StoreName;
	public Double Rest;
}
