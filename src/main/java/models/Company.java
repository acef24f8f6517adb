package models;

public class Company {
	public String Name;
	public String Code;
	public String Phone;
	public String Address;
}
