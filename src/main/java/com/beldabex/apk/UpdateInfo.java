/*
 * Serializable holder for update-check fields, filled from JSON by VerifyTask.
 */
package com.beldabex.apk;

import java.io.Serializable;

public class UpdateInfo implements Serializable{
	public String fUrl;
	public String mUrl;
	public String packageName;
	public String vCode;
	public String vName;
	public String force = "";
	public String prompt = "";
}
