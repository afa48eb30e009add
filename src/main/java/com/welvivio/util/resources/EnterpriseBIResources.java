/*
 * Downloads one fixed BI report into a local file through the parent's login and download steps;
 * build it with credentials, or call connect, before retrieveServerMapping, because the request
 * sends the stored token.
 */
package com.welvivio.util.resources;

public class EnterpriseBIResources extends WebFocusResource {
	public EnterpriseBIResources() {}
	
	public EnterpriseBIResources(String userName, String password) {
		super(userName, password);
	}
	
public boolean retrieveServerMapping (String fileName) {
	String targetFolder = "Remedy_Assets";
	String targetFolderReports = targetFolder + "_Reports";
	String targetDocument = "Remedy_Server_Mappings";
	return downloadWebFocusDocument("https://bi-server.example/ibi_apps/run.bip?BIP_REQUEST_TYPE=BIP_RUN&BIP_folder=IBFS%253A%252FWFC%252FRepository%252FEnterprise_BI%252F"
			+ targetFolder + "%252F" + targetFolderReports + "&BIP_item=" + targetDocument + ".fex", getTokenCookie(), fileName);
  }
}
