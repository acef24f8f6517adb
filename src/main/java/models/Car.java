package models;

public class Car {
	public String DriverName;
	public String DriverNum;
	public String TransportNum;
	public String Trailer;
}
