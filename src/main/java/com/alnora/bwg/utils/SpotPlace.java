/*
 * Holds the data of one spot as a serializable bean of plain getters and setters. It also holds
 * the distance from the last position passed to updateDistance.
 */
package com.alnora.bwg.utils;

import android.location.Location;
import android.util.Log;

import java.io.Serializable;

public class SpotPlace implements Serializable{
	private String TAG = "SpotPlace";

	/**
	 * Kept fixed so that serialized instances still deserialize while the class stays compatible.
	 */
	private static final long serialVersionUID = -6698333998587735262L;
	
	private String name = "";
	private double lat = 0.0;
	private double lon = 0.0;
	/**
	 * Unlike the other strings, address starts as null.
	 */
	private String address;
	private String grade = "";
	private String foldername = "";
	private float distance = 0.0f;
	private double radius = 0.0f;
	private int type = 0;
	/**
	 * Both flags start as "1" and keep that value unless a setter replaces it.
	 */
	private String withtext = "1";
	private String withaudio = "1";
	private Location location = null;
	private boolean userspot = false;
	
	public SpotPlace(){
		lat = 0.0;
		lon = 0.0;
		radius = 0.0;

	}
	
	//set and get name
	public String getName() {
		return name;
	}
	public void setName(String spotname) {
		name = spotname;
	}
	//set and get latitude，y-->lat
	public double getLat() {
		return lat;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}
	
	//set and get longitude,，x-->lon
	public double getLon() {
		return lon;
	}
	public void setLon(double lon) {
		this.lon = lon;
	}
	
	//set and get address
	public void setAddress(String addr) {
		address = addr;
	}
	public String getAddress() {
		return address;
	}
	
	//set and get grade
	public void setGrade(String grade) {
		this.grade = grade;
	}
	public String getGrade() {
		return grade;
	}
	
	//set and get radius
	public void setRadius(double radius) {
		this.radius = radius;
	}
	public double getRadius() {
		return radius;
	}
	
	//set and get foldername
	public void setFoldername(String foldername) {
		this.foldername = foldername;
	}
	public String getFoldername() {
		return foldername;
	}
	
	//set and get type
	public void setType(int type) {
		this.type = type;
	}
	public int getType() {
		return type;
	}
	
	public void setUserspot(boolean userspot){
		this.userspot = userspot;
	}
	public boolean getUserspot() {
		return userspot;
	}
	
	public void setDistance(float distance){
		this.distance = distance;
	}
	public float getDistance(){
		return distance;
	}
  
	public void setWithtext(String withtext){
		this.withtext = withtext;
	}
	public String getWithtext(){
		return withtext;
	}
	
	public void setWithaudio(String withaudio){
		this.withaudio = withaudio;
	}
	public String getWithaudio(){
		return withaudio;
	}
  
	/**
	 * Returns false and keeps the old distance when newlocation is null. Otherwise it stores the
	 * straight-line distance in meters from newlocation to this spot's lat and lon, and returns
	 * true.
	 */
	public boolean updateDistance(Location newlocation){
		boolean flag = false;
		if(newlocation!=null){
			// With a one-element array, distanceBetween fills in only the distance and not the
			// bearings.
			float[] results = new float[1];
			Location.distanceBetween( newlocation.getLatitude(), newlocation.getLongitude(), lat, lon, results);
			distance = results[0];

			Log.v(TAG, "spotname = "+ this.name+
			" distance = " + distance);
			flag = true;
		}
		return flag;
	}
}
