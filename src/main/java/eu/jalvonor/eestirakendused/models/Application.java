/*
 * Plain data holder whose items the grid and list adapters show; it has no behaviour beyond its
 * accessors.
 */
package eu.jalvonor.eestirakendused.models;

/**
 * One catalog app as the lists show it.
 */
public class Application {
	/**
	 * Downloads and price are kept as the text received, and the lists show them unchanged, for
	 * example "2300" and "0.99" in the all-apps test.
	 */
	private String app_package, name, downloads, price, icon;
	/**
	 * Shown on a RatingBar; the all-apps test expects 4.4 within 0.01.
	 */
	private float rating;
	private boolean installed;

	public String getApp_package() {
		return app_package;
	}

	public void setApp_package(String app_package) {
		this.app_package = app_package;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDownloads() {
		return downloads;
	}

	public void setDownloads(String downloads) {
		this.downloads = downloads;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	public void setInstalled(boolean installed) {
		this.installed = installed;
	}
}
