package com.welvivio.util.activedirectory.config;

import java.io.Serializable;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Holds directory connection settings; every lookup below opens its own new context from them.
 */
public class ActiveDirectoryConnection implements Serializable {

	private static final long serialVersionUID = -2088892569198328060L;

	/**
	 * The single "*" entry asks the server for all user attributes of each match.
	 */
	private static String[] defaultAttrIDs = { "*" };

	private String adUser;

	private String adPassword;

	private String adProviderUrl;

	private String adSearchCriteria;

	private String adDomain;

	private String adAuthentication;

	private String adProtocol;

	public ActiveDirectoryConnection() {
		super();
	}

	/**
	 * @param adUser
	 * @param adPassword
	 * @param adProviderUrl
	 * @param adSearchCriteria
	 * @param adDomain
	 * @param adAuthentication
	 * @param adProtocol
	 */
	public ActiveDirectoryConnection(String adUser, String adPassword, String adProviderUrl, String adSearchCriteria,
			String adDomain, String adAuthentication, String adProtocol) {
		super();
		this.adUser = adUser;
		this.adPassword = adPassword;
		this.adProviderUrl = adProviderUrl;
		this.adSearchCriteria = adSearchCriteria;
		this.adDomain = adDomain;
		this.adAuthentication = adAuthentication;
		this.adProtocol = adProtocol;
	}

	/**
	 * @return the adProtocol
	 */
	public String getAdProtocol() {
		return adProtocol;
	}

	/**
	 * @param adProtocol
	 *            the adProtocol to set
	 */
	public void setAdProtocol(String adProtocol) {
		this.adProtocol = adProtocol;
	}

	/**
	 * @return the adAuthentication
	 */
	public String getAdAuthentication() {
		return adAuthentication;
	}

	/**
	 * @param adAuthentication
	 *            the adAuthentication to set
	 */
	public void setAdAuthentication(String adAuthentication) {
		this.adAuthentication = adAuthentication;
	}

	/**
	 * @return the adUser
	 */
	public String getAdUser() {
		return adUser;
	}

	/**
	 * @param adUser
	 *            the adUser to set
	 */
	public void setAdUser(String adUser) {
		this.adUser = adUser;
	}

	/**
	 * @return the adDomain
	 */
	public String getAdDomain() {
		return adDomain;
	}

	/**
	 * @param adDomain
	 *            the adDomain to set
	 */
	public void setAdDomain(String adDomain) {
		this.adDomain = adDomain;
	}

	/**
	 * @return the adPassword
	 */
	public String getAdPassword() {
		return adPassword;
	}

	/**
	 * @param adPassword
	 *            the adPassword to set
	 */
	public void setAdPassword(String adPassword) {
		this.adPassword = adPassword;
	}

	/**
	 * @return the adProviderUrl
	 */
	public String getAdProviderUrl() {
		return adProviderUrl;
	}

	/**
	 * @param adProviderUrl
	 *            the adProviderUrl to set
	 */
	public void setAdProviderUrl(String adProviderUrl) {
		this.adProviderUrl = adProviderUrl;
	}

	/**
	 * @return the adSearchCriteria
	 */
	public String getAdSearchCriteria() {
		return adSearchCriteria;
	}

	/**
	 * @param adSearchCriteria
	 *            the adSearchCriteria to set
	 */
	public void setAdSearchCriteria(String adSearchCriteria) {
		this.adSearchCriteria = adSearchCriteria;
	}

	/**
	 * 
	 * createContext
	 * 
	 * @param adProviderUrl
	 * @param adDomain
	 * @param adUser
	 * @param adPassword
	 * @return DirContext
	 */
	protected DirContext createContext(String adProviderUrl, String adDomain, String adUser, String adPassword) {
		// Uses simple authentication and sets no security protocol.
		return createContext(adProviderUrl, adDomain, adUser, adPassword, "simple", null);
	}

	/**
	 * 
	 * createContext
	 * 
	 * @param adProviderUrl
	 * @param adDomain
	 * @param adUser
	 * @param adPassword
	 * @param adAuthentication
	 * @param adProtocol
	 * @return DirContext
	 */
	protected DirContext createContext(String adProviderUrl, String adDomain, String adUser, String adPassword,
			String adAuthentication, String adProtocol) {
		// Returns null when the context cannot be built; the NamingException is printed, not
		// thrown, so callers must check for null.
		InitialDirContext oReturnDirContext = null;

		// adUser and adPassword must be non-null: trim() is called on both, and a
		// NullPointerException here is not caught.
		System.out.println("createContext:" + adDomain + "\\" + adUser.trim() + " using " + adProviderUrl);

		Hashtable<String, String> env = new Hashtable<String, String>(11);
		env.put(Context.SECURITY_AUTHENTICATION, adAuthentication);
		env.put(Context.SECURITY_PRINCIPAL, adUser.trim());
		env.put(Context.SECURITY_CREDENTIALS, adPassword.trim());
		// The LDAP provider that ships with the JDK.
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, adProviderUrl);
		// Referrals are chased automatically instead of surfacing as ReferralException.
		env.put(Context.REFERRAL, "follow");
		// The protocol key is only set when a value is given, for example "ssl".
		if (adProtocol != null) {
			env.put("java.naming.security.protocol", adProtocol);
		}
		try {
			oReturnDirContext = new InitialDirContext(env);

		} catch (NamingException e) {
			e.printStackTrace();
		}
		return oReturnDirContext;
	}

	/**
	 * Closes a context from createContext. A null context is skipped; a failed close is only printed.
	 */
	protected static void closeContext(DirContext context) {
		if (context != null) {
			try {
				context.close();
			} catch (NamingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * getADFullName
	 * 
	 * @param searchUserName
	 * @return String
	 */
	public String getADFullName(String searchUserName) {
		String nFullName = null;
		DirContext context = null;
		try {
			System.out.println("getADFullName searchUserName:" + searchUserName);
			// The stored search criteria fills the domain position. The search base is then
			// providerUrl + "/" + searchCriteria, and the result ends in ",searchCriteria". Any
			// failure, including a null context, ends in null.
			context = createContext(this.getAdProviderUrl(), this.getAdDomain(), this.getAdUser(),
					this.getAdPassword(), this.getAdAuthentication(), this.getAdProtocol());
			nFullName = getFullNameFromSearch(context, this.getAdProviderUrl(), this.getAdSearchCriteria(),
					searchUserName);
			System.out.println("\nFullName:" + nFullName);
			System.out.println("getADFullName nFullName:" + nFullName);

		} catch (Exception e) {
			System.out.println("Problem Accessing ActiveDirectory(" + searchUserName + ")" + e.toString());
		} finally {
			closeContext(context);
		}
		return nFullName;
	}

	/**
	 * getADObject
	 * 
	 * @param filter
	 * @param searchObject
	 * @return String
	 */
	public String getADObject(String filter, String searchObject) {
		String nFullName = null;
		DirContext context = null;
		try {
			System.out.println("getADFullName searchUserName:" + searchObject + " in " + filter);
			// filter is the LDAP filter itself and is not escaped, so it must
			// already be a valid filter. searchObject is only logged.
			context = createContext(this.getAdProviderUrl(), this.getAdDomain(), this.getAdUser(),
					this.getAdPassword(), this.getAdAuthentication(), this.getAdProtocol());
			nFullName = getObjectFromSearch(context, this.getAdProviderUrl(), this.getAdSearchCriteria(),
					filter, searchObject);
			System.out.println("\nFullName:" + nFullName);
			System.out.println("getADFullName nFullName:" + nFullName);

		} catch (Exception e) {
			System.out.println("Problem Accessing ActiveDirectory(" + searchObject + ")" + e.toString());
		} finally {
			closeContext(context);
		}
		return nFullName;
	}

	/**
	 * 
	 * getUserSearchFilter - override as necessary
	 * 
	 * @param userName
	 * @return String
	 */
	protected String getUserSearchFilter(String userName) {
		// Example: user a*b(c) gives (sAMAccountName=a\2ab\28c\29). A null user gives
		// (sAMAccountName=null).
		return "(sAMAccountName=" + escapeFilterValue(userName) + ")";
	}

	/**
	 * Escapes the characters that have a special meaning in an LDAP search filter value.
	 */
	private static String escapeFilterValue(String value) {
		// Null passes through unchanged, so the caller's concatenation shows it as the text
		// "null".
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		// Single pass over the input, so backslashes added here are never escaped a second time.
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 
	 * getSearchCriteria - override as necessary
	 * 
	 * @param adProviderUrl
	 * @param adDomain
	 * @return String
	 */
	protected String getSearchCriteria(String adProviderUrl, String adDomain) {
		return adProviderUrl + "/" + adDomain;
	}

	/**
	 * 
	 * getFullNameFromSearch
	 * 
	 * @param context
	 * @param adProviderUrl
	 * @param adDomain
	 * @param userName
	 * @return String
	 */
	protected String getFullNameFromSearch(DirContext context, String adProviderUrl, String adDomain, String userName) {
		String nFullName = null;
		try {
			System.out.println("getFullNameFromSearch::searchUserName = " + userName);
			NamingEnumeration answer = getResult(context, getSearchCriteria(adProviderUrl, adDomain), userName);

			// Only the first match is used; no match leaves the result null. A null answer throws
			// NullPointerException, which escapes this NamingException handler.
			if (answer.hasMoreElements()) {
				SearchResult sr = (SearchResult) answer.next();
				Attributes attrs = sr.getAttributes();

				// Relative name plus base, e.g. "CN=u1" + "," + "DC=x" gives "CN=u1,DC=x".
				nFullName = sr.getName() + "," + adDomain;
				System.out.println("getFullNameFromSearch::FullName = " + nFullName);

			}
			answer.close();

		} catch (NamingException e) {
			e.printStackTrace();
		}
		return nFullName;
	}

	/**
	 * 
	 * getObjectFromSearch
	 * 
	 * @param context
	 * @param adProviderUrl
	 * @param adDomain
	 * @param filter
	 * @param searchObject
	 * @return String
	 */
	protected String getObjectFromSearch(DirContext context, String adProviderUrl, String adDomain, String filter,
			String searchObject) {
		String nFullName = null;
		try {
			System.out.println("getFullNameFromSearch::searchUserName = " + searchObject);
			NamingEnumeration answer = getGenericResult(context, getSearchCriteria(adProviderUrl, adDomain), filter,
					searchObject);

			// Entries without a uid attribute are skipped. When several have one, the last one
			// wins. None gives null.
			while (answer.hasMoreElements()) {
				SearchResult sr = (SearchResult) answer.next();
				Attributes attrs = sr.getAttributes();
				if (attrs.get("uid") != null) {
					System.out.println("SAM:" + attrs.get("cn"));
					System.out.println("nslock:" + attrs.get("uid"));
					nFullName = sr.getName() + "," + adDomain;
					System.out.println("getObjectFromSearch::FullName = " + nFullName);
				}

			}

		} catch (NamingException e) {
			e.printStackTrace();
		}
		return nFullName;
	}

	/**
	 * 
	 * getResult
	 * 
	 * @param context
	 * @param containerUrl
	 * @param searchUserName
	 * @return NamingEnumeration<SearchResult>
	 */
	public NamingEnumeration<SearchResult> getResult(DirContext context, String containerUrl,
			String searchUserName) {
		// Stays null if the search throws; the error is only printed.
		NamingEnumeration answer = null;

		try {
			System.out.println("getResult containerUrl:" + containerUrl + " searchUserName:" + searchUserName);

			String filter = this.getUserSearchFilter(searchUserName);
			System.out.println("getResult filter:" + filter);
			SearchControls constraints = new SearchControls();
			constraints.setReturningAttributes(defaultAttrIDs);
			// Subtree scope searches the base entry and everything beneath it.
			constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
			answer = context.search(containerUrl, filter, constraints);

		} catch (Exception e) {
			System.out.println("Problem Accessing getResult" + e.toString());
		}
		return answer;
	}

	/**
	 * 
	 * getGenericResult
	 * 
	 * @param context
	 * @param containerUrl
	 * @param filter
	 * @param searchObject
	 * @return NamingEnumeration<SearchResult>
	 */
	public NamingEnumeration<SearchResult> getGenericResult(DirContext context, String containerUrl,
			String filter, String searchObject) {
		// Stays null if the search throws; the error is only printed.
		NamingEnumeration answer = null;

		try {
			System.out.println("getResult containerUrl:" + containerUrl + " searchUserName:" + searchObject);
			System.out.println("getResult filter:" + filter);
			SearchControls constraints = new SearchControls();
			constraints.setReturningAttributes(defaultAttrIDs);
			constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
			answer = context.search(containerUrl, filter, constraints);
		} catch (Exception e) {
			System.out.println("Problem Accessing getResult" + e.toString());
		}
		return answer;
	}

	/**
	 * 
	 * addUserToGroup
	 * 
	 * @param context
	 * @param user
	 * @param groupName
	 * @return boolean
	 */
	public boolean addUserToGroup(DirContext context, String user, String groupName) {
		// Stays true unless the modification throws.
		boolean blnReturn = true;
		try {
			System.out.println("addUserToGroup(3) userName: " + user + " groupName:" + groupName);

			ModificationItem[] mods = new ModificationItem[1];
			Attribute mod0 = new BasicAttribute("member", user);
			// ADD_ATTRIBUTE appends the user DN to the group's member values and keeps existing
			// members. A context that is not an InitialDirContext fails the cast, and the method
			// returns false.
			mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, mod0);
			((InitialDirContext) context).modifyAttributes(groupName, mods);

			System.out.println("Added\n" + user + "\nto\n" + groupName);

		} catch (Exception e) {
			System.out.println("Problem adding member: " + e);
			blnReturn = false;
		}
		return blnReturn;
	}

	/**
	 * 
	 * addUserToGroup
	 * 
	 * @param userName
	 * @param sGroupName
	 * @return boolean
	 */
	public boolean addUserToGroup(String userName, String sGroupName) {
		boolean blnReturn = false;
		DirContext oCtx = null;
		try {
			System.out.println("addUserToGroup(2) userName: " + userName + " groupName:" + sGroupName);
			// This context is used only for the modification. Each getADFullName call below opens
			// its own context, so three connections are made in all; each is closed after use.
			oCtx = createContext(adProviderUrl, adDomain, adUser, adPassword, adAuthentication, adProtocol);
			if (oCtx != null) {
				// Lookup results, including null, are passed on unchecked; a failed modification
				// returns false.
				String nameFull = getADFullName(userName);
				String groupNameFull = getADFullName(sGroupName);
				blnReturn = addUserToGroup(oCtx, nameFull, groupNameFull);

			}
		} catch (Exception e) {
			System.out.println("Problem adding member: " + e);
			blnReturn = false;
		} finally {
			closeContext(oCtx);
		}
		return blnReturn;
	}
}
