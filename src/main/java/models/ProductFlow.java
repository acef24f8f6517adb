package models;

public class ProductFlow {
	public Integer Id;
	public Double Price;
	public Double Amount;
}
