package models;

public class SubCode {
	public Integer Id;
	public String Name;
}
