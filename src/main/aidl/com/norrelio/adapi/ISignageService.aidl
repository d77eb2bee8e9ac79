package com.norrelio.adapi;

interface ISignageService {
	int getRemoteVersion();
	String getMagicToken(String packageName);
	void requestPermission(String permissionName, int permission);
	void saveBugReport(String bugcode);
}
