/*
 * Queries the search endpoint for one group id and turns the JSON reply into a Map. It also
 * provides an Authenticator that answers every credential request with the one user name and
 * password given at construction.
 */
package com.welvivio.util.maven;

import com.welvivio.util.network.RESTUtil;

import org.json.JSONObject;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.HashMap;
import java.util.Map;

public class MavenUtil {
	public static Map getArtifactDataByGroup(String groupId) {
		String answer = RESTUtil.executeGETCommand(MavenHelper.MAVEN_SEARCH_URL,
				MavenHelper.MAVEN_SEARCH_BYGID.replace("%GROUPID%", groupId),
				null, new HashMap());
		// A null reply gives null; otherwise JSONObject.toMap returns nested Maps and Lists for
		// the JSON objects and arrays.
		return answer == null ? null : new JSONObject(answer).toMap();
	}

	public static class ProxyAuthenticator extends Authenticator {

		private String userName;

		private String password;

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(userName, password.toCharArray());
		}

		public ProxyAuthenticator(String userName, String password) {

			this.userName = userName;

			this.password = password;

		}

	}
}
