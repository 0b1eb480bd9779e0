package com.android.BlackMarketApp;

import java.util.ArrayList;
import java.util.TreeMap;

/*
 * This has been added to maintain state its just a class that holds the data
 */
class LoadBundle {
	
	private ArrayList<TreeMap<String, Object>> thecatlist = new ArrayList<TreeMap<String, Object>>();
	private int totalapk = 0;
	private String currenttab;
	
	/**
	 * Returns the held list itself, so callers fill and change it directly.
	 */
	public ArrayList<TreeMap<String, Object>> getCatList(){
		return thecatlist;
	}
	public void setTotalApk(int tot){
		totalapk = tot;
	}
	public int getTotalApk(){
		return totalapk;
	}
	public void setCurrentTab(String currentt){
		currenttab = currentt;
	}
	public String getCurrentTab(){
		return currenttab;
	}
}
