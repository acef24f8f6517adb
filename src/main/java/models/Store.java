package models;

public class Store {
	public int Id;
	public String Name;
	public String Address;
}
