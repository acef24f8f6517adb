package models;

public class Customer {
	public Integer Id;
	public String Name;
	public String Code;
	public String Address;
	public Integer Discount;
	public Integer PriceId;
	public String Path;
}
