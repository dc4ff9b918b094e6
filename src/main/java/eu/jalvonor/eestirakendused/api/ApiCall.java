package eu.jalvonor.eestirakendused.api;

public enum ApiCall {
	ALLAPPS("POST", ""),
	CATEGORY("POST", ""),
	APPLICATION("POST", ""),
	GCM("POST", ""),
	PROMOTED("POST", "");
	
	public String URL;
	public String requestType;

	ApiCall(String requestType, String URL) {
		this.URL = "http://appcatalog.example/estapp/api/index.php" + URL;
		this.requestType = requestType;
	}
}
