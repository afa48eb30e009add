/*
 * Wraps JNDI access to an Active Directory server. It searches person entries, resolves account
 * names to full distinguished names, edits group membership, attributes and passwords, and
 * converts directory timestamps to and from Java dates. Each operation builds a fresh context from
 * the stored connection settings through createContext or createLdapContext and closes it in the
 * same call. Lookups go through getResult or getGenericResult, which run subtree searches, and
 * their results are turned into ActiveDirectoryUser maps or lists. Most failures are caught and
 * come back as null, false or an empty collection; updatePassword instead throws
 * IllegalArgumentException.
 */
package com.welvivio.util.activedirectory.config;

import com.welvivio.util.activedirectory.model.ActiveDirectoryUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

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
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

/**
 * Overrides both createContext forms of the base connection class and adds an LdapContext variant
 * for paged searches.
 */
public class ActiveDirectoryConnectionv2 extends ActiveDirectoryConnection
{
  /**
   * The single "*" asks the server for all user attributes of each entry; getResult and
   * getGenericResult pass it to their SearchControls.
   */
  private static String[] defaultAttrIDs = {"*"};

  /**
   * Connection settings read by the directory operations below; each operation opens its own
   * context from them rather than keeping one connection open.
   */
  private String adUser;
  private String adPassword;
  private String adProviderUrl;
  private String adSearchCriteria;
  private String adDomain;
  private String adAuthentication;
  private String adProtocol;

  /**
   * Stores the settings exactly as given; trimming of the user and password happens later, in the
   * context builders.
   */
  public ActiveDirectoryConnectionv2(String adUser, String adPassword, String adProviderUrl, String adSearchCriteria, String adDomain, String adAuthentication, String adProtocol)
  {
    this.adUser = adUser;
    this.adPassword = adPassword;
    this.adProviderUrl = adProviderUrl;
    this.adSearchCriteria = adSearchCriteria;
    this.adDomain = adDomain;
    this.adAuthentication = adAuthentication;
    this.adProtocol = adProtocol;
  }
  
	public String getAdProtocol()
	{
		return adProtocol;
	}
	public void setAdProtocol(String adProtocol)
	{
		this.adProtocol = adProtocol;
	}
	public String getAdAuthentication()
	{
		return adAuthentication;
	}
	public void setAdAuthentication(String adAuthentication)
	{
		this.adAuthentication = adAuthentication;
	}
	/**
	 * Leaves every setting null, so the setters must be called first: the context builders call
	 * trim() on the user and password outside their try block.
	 */
	public ActiveDirectoryConnectionv2()
	{
		super();
	}
	public String getAdUser()
	{
		return adUser;
	}
	public void setAdUser(String adUser)
	{
		this.adUser = adUser;
	}
	public String getAdDomain()
	{
		return adDomain;
	}
	public void setAdDomain(String adDomain)
	{
		this.adDomain = adDomain;
	}
	public String getAdPassword()
	{
		return adPassword;
	}
	public void setAdPassword(String adPassword)
	{
		this.adPassword = adPassword;
	}
	public String getAdProviderUrl()
	{
		return adProviderUrl;
	}
	public void setAdProviderUrl(String adProviderUrl)
	{
		this.adProviderUrl = adProviderUrl;
	}
	public String getAdSearchCriteria()
	{
		return adSearchCriteria;
	}
	public void setAdSearchCriteria(String adSearchCriteria)
	{
		this.adSearchCriteria = adSearchCriteria;
	}

	/**
	 * Binds with "simple" authentication and passes no security protocol, so the environment gets
	 * no SECURITY_PROTOCOL entry.
	 */
	@Override
	protected DirContext createContext( String url, String domain, String user, String password )
	{
		return createContext(url, domain, user, password, "simple", null );
	}
	
	/**
	 * Builds a JNDI environment from the arguments and opens an InitialDirContext on the LDAP
	 * provider; it returns null instead of throwing when the bind or connection fails.
	 */
	@Override
	protected DirContext createContext( String url, String domain, String user, String password, String authentication, String adProtocol )
	{
		InitialDirContext context = null;
		
		// The domain argument only appears in this log line; the bind principal is the trimmed
		// user string alone.
		System.out.println("createContext:" + domain + "\\" + user.trim() + " using " + url);
		
		// The capacity of 11 is only an initial size for the table; it holds seven entries at
		// most.
		Hashtable environment = new Hashtable(11);
		environment.put(javax.naming.Context.SECURITY_AUTHENTICATION, authentication );
		environment.put(javax.naming.Context.SECURITY_PRINCIPAL, user.trim());
		// Trimming drops leading and trailing spaces from the password too, so a password whose
		// first or last character is a space is sent without that character.
		environment.put(javax.naming.Context.SECURITY_CREDENTIALS, password.trim());
		environment.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		environment.put(javax.naming.Context.PROVIDER_URL, url);
		// With "follow", the provider chases referrals returned by the server instead of reporting
		// them to the caller.
		environment.put(javax.naming.Context.REFERRAL, "follow");

		// A null protocol leaves SECURITY_PROTOCOL unset, so the connection uses whatever the URL
		// and provider default to.
		if(adProtocol != null)
		{
			environment.put(javax.naming.Context.SECURITY_PROTOCOL, adProtocol );
		}

	    try {
	        // Create initial context
	       context = new InitialDirContext( environment );
	    } catch (NamingException e) {
	         e.printStackTrace();
	    }   		
		
		// Null here means the context could not be created; every caller checks for null or
		// catches the resulting exception.
		return context;
	}
	
	/**
	 * Same environment as createContext, but an InitialLdapContext is returned because
	 * getADUsersPaged needs setRequestControls and getResponseControls; no connection controls are
	 * passed.
	 */
	protected LdapContext createLdapContext( String url, String domain, String user, String password, String authentication, String adProtocol )
	{
		InitialLdapContext context = null;
		
		System.out.println("createContext:" + domain + "\\" + user.trim() + " using " + url);
		
		Hashtable environment = new Hashtable(11);
		environment.put(javax.naming.Context.SECURITY_AUTHENTICATION, authentication );
		environment.put(javax.naming.Context.SECURITY_PRINCIPAL, user.trim());
		environment.put(javax.naming.Context.SECURITY_CREDENTIALS, password.trim());
		environment.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		environment.put(javax.naming.Context.PROVIDER_URL, url);
		environment.put(javax.naming.Context.REFERRAL, "follow");

		if(adProtocol != null)
		{
			environment.put(javax.naming.Context.SECURITY_PROTOCOL, adProtocol );
		}

	    try {
	        // Create initial context
	       context = new InitialLdapContext( environment, null );
	    } catch (NamingException e) {
	         e.printStackTrace();
	    }   		
		
		return context;
	}
	
	/**
	 * Searches all person entries under the search base, with no extra filter.
	 */
	public NamingEnumeration<SearchResult> getADUsers()
	{
		return getADUsers(null);
	}
	
	/**
	 * Return Map of ActiveDirectoryUserObjects given custom LDAP Filter
	 * @param filter Additional LDAP filter for user attribute search
	 */
	public Map<String, ActiveDirectoryUser> getADUserObjects(String filter)
	{
		// Builds one ActiveDirectoryUser per search hit and keys the map by its getCN() value; it
		// returns an empty map when the search yields null.
		Map<String, ActiveDirectoryUser> adUserMap = new HashMap<String, ActiveDirectoryUser>();
		
		NamingEnumeration<SearchResult> results = this.getADUsers(filter);
		
		if(results != null)
		{
			while(results.hasMoreElements())
			{
				try
				{
					SearchResult searchResult = results.next();
					if(searchResult != null && searchResult.getAttributes() != null)
					{
						// The user is created from the entry name relative to the search base, not
						// from an attribute value.
						ActiveDirectoryUser activeDirectoryUser = new ActiveDirectoryUser(searchResult.getName());
						
						if(activeDirectoryUser != null)
						{
							Attributes attrs = searchResult.getAttributes();
				            NamingEnumeration attrEnum = attrs.getIDs();
				            while (attrEnum.hasMore()) 
				            {
				            	String attrID = (String) attrEnum.next();
	
			                    Attribute attr = attrs.get(attrID);
	
			                    // Binary values, such as a photo, are not strings and are skipped.
			                    if(attr != null && attr.get() instanceof String)
			                        activeDirectoryUser.setAttribute(attrID, (String)attr.get());
				            }
				            
				            // When two entries give equal getCN() values, the later one replaces
				            // the earlier in the map.
				            adUserMap.put(activeDirectoryUser.getCN(), activeDirectoryUser);
						}
					}
				}
				catch (NamingException e)
				{
					e.printStackTrace();
				}
			}
		}
		return adUserMap;
	}
	
	
	/**
	 * Return SearchResult of user attributes given custom LDAP filter
	 * @param filter Additional LDAP filter for user attribute search
	 */
	public NamingEnumeration<SearchResult> getADUsers(String filter)
	{
		NamingEnumeration<SearchResult> objectList = null;
		
		// A filter such as "(department=Sales)" turns this into
		// "(&(objectCategory=Person)(department=Sales))", so the filter must be a complete
		// parenthesized expression.
		String objectFilter ="(objectCategory=Person)";
		
		DirContext dirContext = createContext(this.getAdProviderUrl(), this.getAdDomain(), this.getAdUser(), this.getAdPassword(), this.getAdAuthentication(), this.getAdProtocol());
		
		if(dirContext != null)
		{
			if(filter != null)
				objectFilter = "(&" + objectFilter + filter + ")";
			
			// The base here is the search criteria string as stored, without the URL prefix used
			// by getFullNameFromSearch; "Person" only shows up in the log.
			objectList = getGenericResult(dirContext, this.getAdSearchCriteria(), objectFilter, "Person");
			// The provider keeps the connection until the results are read through or closed.
			closeContext(dirContext);
		}
		
		return objectList;
	}
	
	/**
	 * Resolves an account name to a full DN on a context of its own; it returns null when nothing
	 * matches or any exception occurs.
	 */
	public String getADFullName( String userName )
	{
		String nFullName = null;
		DirContext dirContext = null;
		
		try
		{
			System.out.println("getADFullName searchUserName:" + userName);
			
			dirContext = createContext(this.getAdProviderUrl(), this.getAdDomain(), this.getAdUser(), this.getAdPassword(), this.getAdAuthentication(), this.getAdProtocol());
			// The search base is the provider URL joined to the stored search criteria, and the
			// name is matched against sAMAccountName.
			nFullName = getFullNameFromSearch(dirContext, this.getAdProviderUrl(), this.getAdSearchCriteria(), userName);
			
			System.out.println("\nFullName:" + nFullName);
			
			System.out.println("getADFullName nFullName:" + nFullName);				
		}catch(Exception e)
		{
		}
		finally
		{
			closeContext(dirContext);
		}
		
		return nFullName;
	}
	
	/**
	 * Like getADFullName, but the caller supplies the whole LDAP filter; userName is passed on and
	 * only logged.
	 */
	public String getADObject( String objectFilter, String userName )
	{
		String nFullName = null;
		DirContext dirContext = null;
		
		try
		{
			System.out.println("getADFullName searchUserName:" + userName + " in " + objectFilter);
			
			dirContext = createContext(this.getAdProviderUrl(), this.getAdDomain(), this.getAdUser(), this.getAdPassword(), this.getAdAuthentication(), this.getAdProtocol());
			nFullName = getObjectFromSearch(dirContext, this.getAdProviderUrl(), this.getAdSearchCriteria(), objectFilter, userName);
			
			System.out.println("\nFullName:" + nFullName);
			
			System.out.println("getADFullName nFullName:" + nFullName);				
		}catch(Exception e)
		{
		}
		finally
		{
			closeContext(dirContext);
		}
		
		return nFullName;
	}
	
	/**
	 * Returns the raw results of the caller's filter under the stored base, or null when the
	 * search fails.
	 */
	public NamingEnumeration<SearchResult> getObjects( String objectFilter, String userName )
	{
		NamingEnumeration<SearchResult> results = null;
		DirContext dirContext = null;
		
		try
		{
			System.out.println("getADFullName searchUserName:" + userName + " in " + objectFilter);
			
			dirContext = createContext(this.getAdProviderUrl(), this.getAdDomain(), this.getAdUser(), this.getAdPassword(), this.getAdAuthentication(), this.getAdProtocol());
			// userName reaches getGenericResult only as its searchUserName argument, which is used
			// for logging and not in the filter.
			results = getGenericResult(dirContext, adSearchCriteria, objectFilter, userName);
		}catch(Exception e)
		{
		}
		finally
		{
			// The provider keeps the connection until the results are read through or closed.
			closeContext(dirContext);
		}
		
		return results;
	}
	
	/**
	 * For example, the name "a*b(c)" gives the filter "(sAMAccountName=a\2ab\28c\29)", so the name
	 * is matched literally and cannot widen or change the filter.
	 */
	protected String getUserSearchFilter( String userName )
	{
		return "(sAMAccountName=" + escapeFilterValue(userName) + ")";
	}
	
	// Escapes characters with special meaning in LDAP search filters (RFC 4515)
	private static String escapeFilterValue( String value )
	{
		if(value == null)
			return null;
		
		StringBuilder escaped = new StringBuilder();
		// Each of the five special characters becomes a backslash and its two-digit hex code;
		// every other character, including non-ASCII, is copied unchanged.
		for(char c : value.toCharArray())
		{
			switch(c)
			{
				case '\\': escaped.append("\\5c"); break;
				case '*': escaped.append("\\2a"); break;
				case '(': escaped.append("\\28"); break;
				case ')': escaped.append("\\29"); break;
				case '\0': escaped.append("\\00"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	/**
	 * Joins the provider URL and a base DN with a slash, so url U and container C give the search
	 * name U/C.
	 */
	protected String getSearchCriteria(String url, String container)
	{
		return url + "/" + container;
	}

	/**
	 * Looks up one account by sAMAccountName and rebuilds its full DN from the hit; if getResult
	 * returns null, the NullPointerException passes up to the caller's catch.
	 */
	protected String getFullNameFromSearch( DirContext dirContext, String url, String adSearchCriteria, String searchUserName )
	{
		String nFullName = null;
		
		try
		{
			System.out.println("getFullNameFromSearch::searchUserName = " + searchUserName );
			NamingEnumeration<SearchResult> results = getResult(dirContext, getSearchCriteria(url, adSearchCriteria), searchUserName);

			// Only the first hit is used; any further matches are ignored.
			if(results.hasMoreElements())
			{
				SearchResult searchResult = results.next();

				Attributes attributes = searchResult.getAttributes();

				// The relative name plus the base gives the full DN: a hit named "CN=Ann" under
				// base "OU=Staff,DC=x" gives "CN=Ann,OU=Staff,DC=x".
				nFullName = searchResult.getName() + "," + adSearchCriteria;
												
				System.out.println("getFullNameFromSearch::FullName = " + nFullName);
			}
			results.close();
		}catch(NamingException ne)
		{
			ne.printStackTrace();
		}
		
		return nFullName;
	}
	
	
	/**
	 * Runs the caller's filter and returns the DN of a matching entry that has a uid attribute, or
	 * null when none has one.
	 */
	protected String getObjectFromSearch( DirContext dirContext, String url, String adSearchCriteria, String objectFilter, String searchUserName )
	{
		String nFullName = null;
		
		try
		{
			System.out.println("getFullNameFromSearch::searchUserName = " + searchUserName );
			NamingEnumeration<SearchResult> results = getGenericResult(dirContext, getSearchCriteria(url, adSearchCriteria), objectFilter, searchUserName);

			// The loop reads every hit and overwrites nFullName each time, so with several
			// qualifying entries the last one read wins.
			while(results.hasMoreElements())
			{
				SearchResult searchResult = results.next();

				Attributes attributes = searchResult.getAttributes();
				
				// Hits without a uid attribute are passed over and cannot become the result.
				if(attributes.get("uid") == null)
					continue;
				
				System.out.println("SAM:" + attributes.get("cn"));
				System.out.println("nslock:" + attributes.get("uid"));

				nFullName = searchResult.getName() + "," + adSearchCriteria;
												
				System.out.println("getObjectFromSearch::FullName = " + nFullName);
			}
		}catch(NamingException ne)
		{
			ne.printStackTrace();
		}
		
		return nFullName;
	}
	
	
	/**
	 * Runs a subtree search for one account name, built by getUserSearchFilter, and returns the
	 * open enumeration; any exception is swallowed and gives null.
	 */
	public NamingEnumeration<SearchResult> getResult( DirContext dirContext, String containerUrl, String searchUserName )
	{
      NamingEnumeration<SearchResult> results = null;
      
      try
      {
		System.out.println("getResult containerUrl:" + containerUrl + " searchUserName:" + searchUserName);

        String filter = getUserSearchFilter(searchUserName);
                
		System.out.println("getResult filter:" + filter);

        SearchControls cons = new SearchControls();
        // Every search built here asks for all user attributes and searches the whole subtree
        // below containerUrl.
        cons.setReturningAttributes(defaultAttrIDs);
        cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
        
        results = dirContext.search(containerUrl, filter, cons);
      }catch(Exception e) {}
      
      return results;
    }
	
	/**
	 * Same search as getResult, but the filter is used exactly as passed, with no escaping;
	 * searchUserName is only logged.
	 */
	public NamingEnumeration<SearchResult> getGenericResult( DirContext dirContext, String containerUrl, String filter, String searchUserName )
	{
      NamingEnumeration<SearchResult> results = null;
      
      try
      {
		System.out.println("getResult containerUrl:" + containerUrl + " searchUserName:" + searchUserName);
                
		System.out.println("getResult filter:" + filter);

        SearchControls cons = new SearchControls();
        cons.setReturningAttributes(defaultAttrIDs);
        cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
        
        results = dirContext.search(containerUrl, filter, cons);
      }catch(Exception e) {}
      
      return results;
    }	

	/**
	 * Adds userName as a new value of the group's member attribute, so both arguments are expected
	 * to be DNs; it returns false on any exception.
	 */
	public boolean addUserToGroup( DirContext dirContext, String userName, String groupName )
	{
		boolean rc = true;
		
		try {

		      System.out.println("addUserToGroup(3) userName: " + userName + " groupName:" + groupName);
		      ModificationItem[] mods = new ModificationItem[1];

		      Attribute mod0 = new BasicAttribute("member", userName);
		      // ADD_ATTRIBUTE adds the value beside the existing members instead of replacing the
		      // list; the cast that follows needs an InitialDirContext and otherwise fails into
		      // the false branch.
		      mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, mod0);

		      // Perform the update
		      ((InitialDirContext) dirContext).modifyAttributes(groupName, mods);
		      
		      System.out.println("Added\n" + userName + "\nto\n" + groupName);
		}
		catch(Exception e)
		{
			rc = false;
		}
		
		return rc;
	}
	
	/**
	 * Resolves both the user and the group through getADFullName, so both names are matched by
	 * sAMAccountName; each lookup opens and closes its own context, apart from ctx.
	 */
	public boolean addUserToGroup( String userName, String groupName )
	{
		boolean rc = false;
		DirContext ctx = null;
		try
		{
			System.out.println("addUserToGroup(2) userName: " + userName + " groupName:" + groupName);
			ctx = createContext(adProviderUrl, adDomain, adUser, adPassword, adAuthentication, adProtocol ); 
		
			// The group change runs only when this context opened; otherwise rc stays false.
			if(ctx != null)
				rc = addUserToGroup(ctx, getADFullName(userName), getADFullName(groupName) );
		}catch(Exception e)
		{
			rc = false;
		}
		finally
		{
			closeContext(ctx);
		}
		
		return rc;
	}
	
	/**
	 * Replaces an account's password given its DN; it returns false without connecting when either
	 * argument is null or the context cannot be created.
	 */
	public boolean updatePassword(String aUserDN, String aPassword) throws IllegalArgumentException 
	{
	     boolean rc = false;
	     DirContext ctx = null;
		
		try 
		{
			if (aPassword != null && aUserDN != null) 
	        {
				ctx = createContext(adProviderUrl, adDomain, adUser, adPassword, adAuthentication, adProtocol );
				
				if(ctx != null)
				{
					// Create the modifyattributes item for password
		          	char[] unicodePwd = ("\"" + aPassword + "\"").toCharArray(); 
		          	// The quoted password is written as little-endian UTF-16, low byte first: "ab"
		          	// becomes 4 characters and 8 bytes, and 'a' (0x61) gives 0x61 then 0x00.
		          	byte[] encodedPwd = new byte[unicodePwd.length * 2];
		          	for (int i = 0; i < unicodePwd.length; i++) {
		          		encodedPwd[i * 2 + 1] = (byte) (unicodePwd[i] >>> 8);
		          		encodedPwd[i * 2 + 0] = (byte) (unicodePwd[i] & 0xff); }
		
		          	ModificationItem mods[] = new ModificationItem[1];
		          	Attribute passwordAttr = new BasicAttribute("unicodePwd", encodedPwd);
		          	// REPLACE_ATTRIBUTE sets unicodePwd outright, which needs no knowledge of the
		          	// old password but does need write rights on the account.
		          	mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, passwordAttr);

		          	// Perform the update
		          	ctx.modifyAttributes(aUserDN, mods);
		          	rc = true;
				}
	        }
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			
			// A server message containing INSUFF_ACCESS_RIGHTS becomes the rights error; every
			// other failure is reported as a password-standards error, and the finally block still
			// closes ctx.
			if(e.getMessage().contains("INSUFF_ACCESS_RIGHTS"))
				throw new IllegalArgumentException("No rights to change this account exist.");
	          else
	             throw new IllegalArgumentException("The password provided does not meet the required standards.");

		}
		finally
		{
			closeContext(ctx);
		}

		return rc;
	}	
	
	/**
	 * Add Value to attribute on Active Directory
	 */
	public boolean addAttribute(String dn, String attribute, String value)
	{
	    // Adds one more value to an attribute of the entry at dn; it returns true only when the
	    // modify call returns without an exception.
	    boolean rc = false;
	    DirContext ctx = null;
		
		try 
		{
			ctx = createContext(adProviderUrl, adDomain, adUser, adPassword, adAuthentication, adProtocol );
		
			if(ctx != null)
			{
		          	ModificationItem mods[] = new ModificationItem[1];
		          	// The value is sent as the string given.
		          	Attribute attr = new BasicAttribute(attribute, value);
		          	mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, attr);

		          	// Perform the update
		          	ctx.modifyAttributes(dn, mods);
		          	
		          	rc = true;
			}
		}
		catch (Exception e)
		{
			System.out.println("update password error: " + e);
			e.printStackTrace();
			rc = false;
		}
		finally
		{
			closeContext(ctx);
		}
		
		return rc;
	}
	
	/**
	 * Replace attribute's value on Active Directory
	 */
	public boolean replaceAttribute(String dn, String attribute, Object value)
	{
	    // Replaces all existing values of the attribute with the single given value; it returns
	    // false when the context cannot be opened or the modify fails.
	    boolean rc = false;
	    DirContext ctx = null;
		
		try 
		{
			ctx = createContext(adProviderUrl, adDomain, adUser, adPassword, adAuthentication, adProtocol );
		
			if(ctx != null)
			{
		          	ModificationItem mods[] = new ModificationItem[1];
		          	// The value is an Object, so non-string data such as a byte array can be
		          	// written, unlike addAttribute.
		          	Attribute attr = new BasicAttribute(attribute, value);
		          	mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr);

		          	// Perform the update
		          	ctx.modifyAttributes(dn, mods);
		          	
		          	rc = true;
			}
		}
		catch (Exception e)
		{
			System.out.println("update password error: " + e);
			e.printStackTrace();
			rc = false;
		}
		finally
		{
			closeContext(ctx);
		}
		
		return rc;
	}
	
    /**
     * Converts a 64bit Microsoft date into the equivalent 
     * Java date.
     */
    public static Date javaDateFromLdapDate(long ldapDate) {
        // The input counts 100-nanosecond ticks, hence the division by 10000 to reach
        // milliseconds: 116444736000000000 gives 11644473600000 ms, minus the offset, which is 0,
        // the Java epoch; sub-millisecond ticks are dropped by the integer division.
        return new Date(ldapDate/10000 - 11644473600000L);
    }
    
    
    /**
     * Converts a Java date into an Ldap date
     */
    public static long ldapDateFromJavaDate(Date date) {
        // The inverse of javaDateFromLdapDate: Date(0) gives (0 + 11644473600000) * 10000 =
        // 116444736000000000; the product leaves the long range once getTime() passes about 9.1e14
        // ms.
        return (date.getTime() + 11644473600000L)*10000;
    }
    
    /**
     * Reads all person entries page by page over one LdapContext and turns those with an account
     * name into users; if the context cannot be created, the NullPointerException is caught and an
     * empty list is returned.
     */
    public List<ActiveDirectoryUser> getADUsersPaged(String filter)
	{
		List<ActiveDirectoryUser> listUsers = new ArrayList<ActiveDirectoryUser>();
    	
    	try
    	{
    		LdapContext dirContext = createLdapContext(this.getAdProviderUrl(), this.getAdDomain(), this.getAdUser(), this.getAdPassword(), this.getAdAuthentication(), this.getAdProtocol());
        	// Each request asks the server for at most 1000 entries per page; the loop repeats
        	// until the server stops returning a cookie.
        	int pageSize = 1000;
        	byte[] cookie = null;
        	// The first request is non-critical, so a server that does not page can ignore the
        	// control and still answer.
        	dirContext.setRequestControls(new Control[]{new PagedResultsControl(pageSize, Control.NONCRITICAL)});
        	do{
            	System.out.println("***************** START-OF-PAGE ***************\n");
            	SearchControls ctls = new SearchControls();
            	ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            	
            	// The SearchControls set no returning attributes, which makes JNDI return all
            	// attributes of each entry.
            	NamingEnumeration results = dirContext.search(this.getAdSearchCriteria(), toADUsersCriteria(filter), ctls);
            	while(results.hasMoreElements()){
            		SearchResult sr = (SearchResult)results.nextElement();
            		Attributes attrs = sr.getAttributes();
            		// Contacts also match the Person filter but have no account name; they are skipped.
            		if(attrs.get("sAMAccountName") != null)
            			listUsers.add(toUser(attrs));
            	}
            	
            	// The paged response control holds the cookie that marks where the next page
            	// starts; the response controls are read after the page's results have been
            	// consumed.
            	Control[] contextControls = dirContext.getResponseControls();
            	if(contextControls != null)
            	{
            		for(int i = 0; i < contextControls.length; i++)
            		{
            			if(contextControls[i] instanceof PagedResultsResponseControl)
            			{
            				PagedResultsResponseControl prrc = (PagedResultsResponseControl)contextControls[i];
            				// getCookie gives null when the server has no more entries, which ends
            				// the do-while loop.
            				cookie = prrc.getCookie();
            			}
            		}
            	}
            	else
            	{
            		System.out.println("No controls were sent from the server");
            	}
            	
            	System.out.println("***************** END-OF-PAGE ***************\n");
            	// Later requests carry the cookie and are marked critical, so the server must
            	// honour paging or fail the search.
            	dirContext.setRequestControls(new Control[]{new PagedResultsControl(pageSize, cookie, Control.CRITICAL) });
        	}while(cookie != null);
        	
        	dirContext.close();
    	}catch(NamingException nEx){
    		System.err.println("PagedSearch failed.");
    		nEx.printStackTrace();
    	} catch (IOException ex) {
            System.err.println("PagedSearch failed.");
            ex.printStackTrace();
        } catch (Exception ex) {
            System.err.println("PagedSearch failed.");
            ex.printStackTrace();
        }
    	
    	
    	System.out.println("listUsers() size = "+listUsers.size());
    	
    	return listUsers;
	}
    
    /**
     * Builds a user keyed by sAMAccountName and copies the first value of every attribute; callers
     * pass only entries that have that attribute.
     */
    private ActiveDirectoryUser toUser(Attributes attrs) {
    	ActiveDirectoryUser user = null;
    	if ((attrs != null)) {
    		try {
    			user = new ActiveDirectoryUser((String) attrs.get("sAMAccountName").get());
    			if (user != null) {
    				NamingEnumeration attrEnum = attrs.getIDs();
    				while (attrEnum.hasMore()) {
    					String attrID = (String) attrEnum.next();
    					javax.naming.directory.Attribute attr = attrs.get(attrID);
    					if ((attr != null)) {
    						try{
    							// A non-string value such as a binary attribute throws
    							// ClassCastException here; it is logged and skipped, and the loop
    							// goes on with the next attribute.
    							user.setAttribute(attrID, (String) attr.get());
    						}catch(Exception nEx){
    							System.out.println("Attr:"+attrID+" bad.");
    						}
    					}
    				}
    			}
    		} catch (NamingException e) {
    			e.printStackTrace();
    		}
    	}
    	return user;
    }
    
	/**
	 * Same combination as getADUsers: a null filter leaves "(objectCategory=Person)", and any
	 * other filter is ANDed with it.
	 */
	public String toADUsersCriteria(String filter){
		String personQuery = "(objectCategory=Person)";
		
		personQuery = filter != null ? "(&"+personQuery+filter+")" : personQuery;
			
		return personQuery;
	}
}
