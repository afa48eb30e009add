/*
 * Wraps JNDI access to an LDAP directory using one set of bind settings (user, password, provider
 * URL, search base, domain, authentication and protocol), given to the constructor or the setters.
 * Each public operation opens its own context through createContext with those settings, runs one
 * search or modification, then closes the context with closeContext. Searches cover the whole
 * subtree and ask for all attributes. getGenericPagedResult repeats a search with paged-results
 * controls and passes each page to an LdapPageCallback. Write operations report success as a
 * boolean and print failures, except updatePassword, which turns failures into
 * IllegalArgumentException.
 */
package com.welvivio.util.activedirectory.config;

import com.welvivio.util.activedirectory.model.ActiveDirectoryUser;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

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
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

/**
 * Handles the connection to the AD server. 
 */
public class ActiveDirectoryConnectionv3 extends ActiveDirectoryConnection
{
    /**
     * "*" asks the server for every user attribute; getResult and getGenericResult both use this
     * shared array.
     */
    private static String[] defaultAttrIDs = { "*" };
    
    /**
     * Bind settings read by every operation; adUser and adPassword must be non-null before an
     * operation runs, because createContext calls trim() on them outside its NamingException
     * catch.
     */
    private String adUser;
	private String adPassword;
	private String adProviderUrl;
	private String adSearchCriteria;
	private String adDomain;
	private String adAuthentication;
	private String adProtocol;
	
	
	/**
	 * Sets every bind setting at once; the no-argument constructor below leaves them all null
	 * until the setters are called.
	 */
	public ActiveDirectoryConnectionv3(String sUser, String sPassword, String sProviderUrl, String sSearchCriteria, String sDomain, String sAuthentication, String sProtocol)
	{
		adUser = sUser;
		adPassword = sPassword;
		adProviderUrl = sProviderUrl;
		adSearchCriteria = sSearchCriteria;
		adDomain = sDomain;
		adAuthentication = sAuthentication;
		adProtocol = sProtocol;
	}
	
	@Override
	public String getAdProtocol() {
		return adProtocol;
	}
	
	@Override
	public void setAdProtocol(String sProtocol) {
		adProtocol = sProtocol;
	}
	
	@Override
	public String getAdAuthentication() {
		return adAuthentication;
	}
	
	@Override
	public void setAdAuthentication(String sAuthentication) {
		adAuthentication = sAuthentication;
	}
	
	public ActiveDirectoryConnectionv3()
	{
	}
	
	@Override
	public String getAdUser() {
		return adUser;
	}
	
	@Override
	public void setAdUser(String sUser) {
		adUser = sUser;
	}
	
	@Override
	public String getAdDomain() {
		return adDomain;
	}
	
	@Override
	public void setAdDomain(String sDomain) {
		adDomain = sDomain;
	}
	
	@Override
	public String getAdPassword() {
		return adPassword;
	}
	
	@Override
	public void setAdPassword(String sPassword) {
		adPassword = sPassword;
	}
	
	@Override
	public String getAdProviderUrl() {
		return adProviderUrl;
	}
	
	@Override
	public void setAdProviderUrl(String sProviderUrl) {
		adProviderUrl = sProviderUrl;
	}
	
	@Override
	public String getAdSearchCriteria() {
		return adSearchCriteria;
	}
	
	@Override
	public void setAdSearchCriteria(String sSearchCriteria) {

		adSearchCriteria = sSearchCriteria;
	}
	
	/**
	 *  func:   createContext
	 *  desc:   Builds a new DirContext
	 */
	@Override
	protected DirContext createContext(String sADUrl, String sADDomain, String sUserLogin, String sUserPassword)	{
		// Falls back to simple authentication with no security protocol, so the default socket
		// factory is used.
		return createContext(sADUrl, sADDomain, sUserLogin, sUserPassword, "simple", null);
	}
	    
	/**
	 *  func:   createContext
	 *  desc:   Builds a new DirContext
	 */
	@Override
	protected DirContext createContext(String sADUrl, String sADDomain, String sUserLogin, String sUserPassword, String sAuthentication, String sProtocol)	{    
		// Stays null when the bind fails, and callers test for null before using the context.
		InitialLdapContext lctx = null;
		try
	    {
	    	System.out.println("createContext:" + sADDomain + "\\" + sUserLogin.trim() + " using " +  sADUrl);
	    	// The 11 is only an initial capacity hint for the table.
	    	Hashtable<String, String> props = new Hashtable<String, String>(11);
	        props.put(Context.SECURITY_AUTHENTICATION, sAuthentication);
	    	props.put(Context.SECURITY_PRINCIPAL, sUserLogin.trim());
	    	// The provider reads this value as milliseconds, so a read can block for roughly 16.7
	    	// minutes before timing out.
	    	props.put("com.sun.jndi.ldap.read.timeout", "1000000");
	    	props.put(Context.SECURITY_CREDENTIALS, sUserPassword.trim() );
	    	props.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
	    	props.put(Context.PROVIDER_URL, sADUrl);  
	    	props.put(Context.REFERRAL, "follow");
	    	if(sProtocol!=null)
	    	{
	    		props.put(Context.SECURITY_PROTOCOL, sProtocol);
	    		// Only the exact, case-sensitive value "ssl" switches in BlindSSLSocketFactory;
	    		// any other protocol string is passed on but keeps the default socket factory.
	    		if(sProtocol.equals("ssl"))
	    		{
	    			props.put("java.naming.ldap.factory.socket", BlindSSLSocketFactory.class.getName());

	    		}
	    	}
	    	// No connection request controls are given here; paging controls are set on the
	    	// context later by getGenericPagedResult.
	    	lctx = new InitialLdapContext(props, null); 
	    }
	    catch (NamingException ex)
	    {
	    	// A failed bind is only printed, and null is returned to the caller.
	    	ex.printStackTrace();
	    }
	    return lctx;
	}
	    
	public NamingEnumeration<SearchResult> getADUsers()
	{
		// A null extra filter leaves the search at the plain (objectCategory=Person) filter.
		return getADUsers(null);
	}
	
	//returns a map of simple java ActiveDirectoryUser objects based on the search results from getADUsers
	public Map<String, ActiveDirectoryUser> getADUserObjects(String sExtraFilterCriteria)
	{
		// Keyed by each user's CN, so when two entries share a CN the later one replaces the
		// earlier.
		Map<String, ActiveDirectoryUser> aResult = new HashMap<String, ActiveDirectoryUser>();
		ActiveDirectoryUser mUser;

		NamingEnumeration<SearchResult> oResults = getADUsers(sExtraFilterCriteria);

	    if (oResults != null)
	    {
	    	NamingEnumeration aID;
		    while (oResults.hasMoreElements())
		    {
		    	try
				{
		    		//get a map of users
		    		SearchResult result = oResults.next();
					if(result!=null &&  result.getAttributes()!=null)
					{
						// The result name is relative to the search base, not a full DN.
						mUser = new ActiveDirectoryUser(result.getName());
						if(mUser!=null)
						{
							Attributes attrs = result.getAttributes();
							aID = attrs.getIDs();
							
							String sAttrId;
							// Copies each attribute of the entry into the user object.
							while(aID.hasMore())
							{
								sAttrId = (String)aID.next();
								//for every attribute, add it to the map
								Attribute mAtt = attrs.get(sAttrId);
								//binary values, such as a photo, are not strings and are skipped
								if(mAtt!=null && mAtt.get() instanceof String)
								{
									// Attribute.get() returns only one value, so a multi-valued
									// attribute keeps just that value.
									mUser.setAttribute(sAttrId, (String)mAtt.get());
								}
							}
							aResult.put(mUser.getCN(), mUser);
						}
					}
				}
				catch (NamingException e)
				{
					// A failing entry is printed and skipped, and the outer loop goes on to the
					// next result.
					e.printStackTrace();
				}
		    }
	    }
	    return aResult;
	}
	
	public NamingEnumeration<SearchResult> getADUsers(String sExtraFilterCriteria)
	{
		String sADUserSearchFilter = "(objectCategory=Person)";
		NamingEnumeration<SearchResult> oResults = null;
		
		DirContext ctx = createContext(getAdProviderUrl(), getAdDomain(), getAdUser(), getAdPassword(), getAdAuthentication(), getAdProtocol());
		if(ctx!=null)
		{
			//open up the directory. Build a filter too, if it exists.
		    if(sExtraFilterCriteria!=null)
		    {
		    	// An extra filter such as (department=Sales) gives
		    	// (&(objectCategory=Person)(department=Sales)), so the argument must be a complete
		    	// parenthesized filter.
		    	sADUserSearchFilter = "(&" + sADUserSearchFilter + sExtraFilterCriteria + ")";
		    }
		    // The search base is adSearchCriteria as stored, resolved relative to the provider URL
		    // the context was bound to.
		    oResults = getGenericResult(ctx, getAdSearchCriteria(), sADUserSearchFilter, "Person");
		    //the provider keeps the connection until the results are read through or closed
		    closeContext(ctx);
		}
	    return oResults;
	}
	
	public void getADUsersPaged(String sContainerUrl, String sExtraFilterCriteria, LdapPageCallback pageCallback)
	{
		// Same filter rules as getADUsers; sContainerUrl must be non-null because endsWith is
		// called on it.
		String sADUserSearchFilter = "(objectCategory=Person)";
		
		DirContext ctx = createContext(getAdProviderUrl(), getAdDomain(), getAdUser(), getAdPassword(), getAdAuthentication(), getAdProtocol());
		if(ctx!=null)
		{
			//open up the directory. Build a filter too, if it exists.
		    if(sExtraFilterCriteria!=null)
		    {
		    	sADUserSearchFilter = "(&" + sADUserSearchFilter + sExtraFilterCriteria + ")";
		    }
		    //make sure the container ends with a ',' if it does not already.
		    if(!sContainerUrl.endsWith(","))
		    	sContainerUrl += ",";
		    // With container "OU=Staff" and search criteria "DC=x,DC=y", the base becomes
		    // "OU=Staff,DC=x,DC=y". The cast holds because createContext builds an
		    // InitialLdapContext.
		    getGenericPagedResult((InitialLdapContext)ctx, sContainerUrl + getAdSearchCriteria(), sADUserSearchFilter, "Person", pageCallback);
		    closeContext(ctx);
		}
	}
	
	 /**
		 *  func:   getADFullName
		 *  desc:   Return AD FullName for user login name
		 */
		@Override
		public String getADFullName(String sLogin)
		{
		    // Returns the first matching entry's name plus "," and the search criteria, or null
		    // when nothing matches or anything throws.
		    String nFullName = null;       
		    DirContext ctx = null;
		    try
		    {
		    	
		        //convert login name to full name and domain
		        System.out.println("getADFullName searchUserName:" + sLogin);
		        ctx = createContext(getAdProviderUrl(), getAdDomain(), getAdUser(), getAdPassword(), getAdAuthentication(), getAdProtocol());
		        // The stored search criteria are passed in the domain parameter, so they become
		        // the suffix of the returned name.
		        nFullName = getFullNameFromSearch(ctx, getAdProviderUrl(), getAdSearchCriteria(), sLogin);
		        System.out.println("\nFullName:" + nFullName);
		        System.out.println("getADFullName nFullName:" + nFullName);
		    } catch (Exception ex) {}
		    finally {closeContext(ctx);}
		    
		    return nFullName;
		}

	/**
	 *  func:   getADObject
	 *  desc:   Return AD FullName for user login name
	 */
	@Override
	public String getADObject(String sFilter, String sLogin)
	{
	    // Unlike getADFullName, this uses the caller's filter, and the last match that has a uid
	    // attribute wins.
	    String nFullName = null;       
	    DirContext ctx = null;
	    try
	    {
	        //convert login name to full name and domain
	        System.out.println("getADFullName searchUserName:" + sLogin + " in " + sFilter);
	        ctx = createContext(getAdProviderUrl(), getAdDomain(), getAdUser(), getAdPassword(), getAdAuthentication(), getAdProtocol());
	        nFullName = getObjectFromSearch(ctx, getAdProviderUrl(), getAdSearchCriteria(), sFilter, sLogin);
	        System.out.println("\nFullName:" + nFullName);
	        System.out.println("getADFullName nFullName:" + nFullName);
	    } catch (Exception ex) {}
	    finally {closeContext(ctx);}
	    
	    return nFullName;
	}
	
	public NamingEnumeration<SearchResult> getObjects(String sFilter, String sLogin)
	{
	    NamingEnumeration<SearchResult> nResults = null;
	    DirContext ctx = null;
	    try
	    {
	        System.out.println("getADFullName searchUserName:" + sLogin + " in " + sFilter);
	        ctx = createContext(getAdProviderUrl(), getAdDomain(), getAdUser(), getAdPassword(), getAdAuthentication(), getAdProtocol());
	        // sLogin is only used in the log line; the search runs with sFilter alone under
	        // adSearchCriteria.
	        nResults = getGenericResult(ctx, this.adSearchCriteria, sFilter, sLogin);
	    } catch (Exception ex) {}
	    //the provider keeps the connection until the results are read through or closed
	    finally {closeContext(ctx);}
	    
	    return nResults;
	}
	
	/**
	 *  func:   getUserSearchFilter
	 *  desc:   Helper function returns formated string
	 */
	@Override
	protected String getUserSearchFilter(String sUser)
	{
	    //the base class escapes the filter characters in the name
	    return super.getUserSearchFilter(sUser);
	}
	    
	    
	    
	/**
	 *  func:   getSearchCriteria
	 *  desc:   Helper function returns formated string
	 */
	 @Override
	protected String getSearchCriteria(String sProviderUrl, String sDomain)
	{
	    return sProviderUrl + "/" + sDomain;
	}
	    
	    
	    
	/**
	 *  func:   getFullNameFromSearch
	 *  desc:   Return AD FullName for user login name
	 */
	@Override
	protected String getFullNameFromSearch(DirContext oCtx, String sProviderUrl, String sDomain, String sLogin)
	{
	    String nFullName = null;
	    try
	    {
	        System.out.println("getFullNameFromSearch::searchUserName = " + sLogin);
	        // getResult builds the filter from the login through getUserSearchFilter.
	        NamingEnumeration<SearchResult> oResults = getResult(oCtx, getSearchCriteria(sProviderUrl, sDomain), sLogin);
	            
	        // Only the first match is used; any further matches are ignored.
	        if (oResults.hasMoreElements())
	        {
	            SearchResult sr = oResults.next();
	            Attributes  mAttr = sr.getAttributes();
	            // Appending the domain turns the relative name into a full one, e.g.
	            // "CN=Jo,OU=Staff" becomes "CN=Jo,OU=Staff,DC=x,DC=y".
	            nFullName = sr.getName() + "," + sDomain;
	            System.out.println("getFullNameFromSearch::FullName = " + nFullName);
	        }
	        oResults.close();
	    } catch (NamingException ex)
	    {
	        ex.printStackTrace();
	    }
	    
	    return nFullName;
	}
	    
	/**
	 *  func:   getObjectFromSearch
	 *  desc:   Return AD FullName of the last found object that has a uid
	 */
	@Override
	protected String getObjectFromSearch(DirContext oCtx, String sProviderUrl, String sDomain, String sFilter, String sLogin)
	{
	    String nFullName = null;
	    try
	    {
	        System.out.println("getFullNameFromSearch::searchUserName = " + sLogin);
	        NamingEnumeration<SearchResult> oResults = getGenericResult(oCtx, getSearchCriteria(sProviderUrl, sDomain), sFilter, sLogin);
	        SearchResult sr;
	        Attributes  mAttr;
	        // Reads every result and overwrites nFullName each time, so the last entry with a uid
	        // decides the value, and no such entry leaves null.
	        while (oResults.hasMoreElements())
	        {
	            sr = oResults.next();
	            mAttr = sr.getAttributes();
	            if(mAttr.get("uid")!=null)
	            {
		            System.out.println("SAM:" + mAttr.get("cn"));
		            System.out.println("nslock:" + mAttr.get("uid"));
		            nFullName = sr.getName() + "," + sDomain;
		            System.out.println("getObjectFromSearch::FullName = " + nFullName);
	            }
	        }
	    } catch (NamingException ex)
	    {
	        ex.printStackTrace();
	    }
	    
	    return nFullName;
	}
	
	/**
	 *  func:   getResult
	 *  desc:   Return AD search result for user login name
	 */
	@Override
	public NamingEnumeration<SearchResult> getResult(DirContext oCtx, String sSearchCriteria, String sLogin)
	{
	    NamingEnumeration<SearchResult> oResults = null;
	    try
	    {
	        System.out.println("getResult containerUrl:" + sSearchCriteria + " searchUserName:" + sLogin);
	        // The filter comes from the base class helper, which the override below calls
	        // unchanged.
	        String sFilter = getUserSearchFilter(sLogin);
	        System.out.println("getResult filter:" + sFilter);
	        
	        SearchControls oSC;
	        
	        oSC = new SearchControls();
	        oSC.setReturningAttributes(defaultAttrIDs);
	        //Search entire subtree from search perspective
	        oSC.setSearchScope(SearchControls.SUBTREE_SCOPE);
	        //Do query
	        oResults = oCtx.search(sSearchCriteria, sFilter, oSC);
	        
	    } catch (Exception ex)
	    {ex.printStackTrace();}
	    // Returns null when the search throws, after printing the error.
	    return oResults;
	}
	
	/**
	 *  func:   getGenericResult
	 *  desc:   Return AD search result for the given filter
	 */
	@Override
	public NamingEnumeration<SearchResult> getGenericResult(DirContext oCtx, String sSearchCriteria, String sFilter, String sLogin)
	{
	    // Same as getResult, except the caller supplies the whole filter and sLogin only appears
	    // in the log.
	    NamingEnumeration<SearchResult> oResults = null;
	    try
	    {
	        System.out.println("getResult containerUrl:" + sSearchCriteria + " searchUserName:" + sLogin);
	        
	        SearchControls oSC;
	        
	        oSC = new SearchControls();
	        oSC.setReturningAttributes(defaultAttrIDs);
	        //Search entire subtree from search perspective
	        oSC.setSearchScope(SearchControls.SUBTREE_SCOPE);
	        //Do query
	        oResults = oCtx.search(sSearchCriteria, sFilter, oSC);
	        
	    } catch (Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	    return oResults;
	}
	
	public void getGenericPagedResult(InitialLdapContext ctx, String sSearchCriteria, String sFilter, String sLogin, LdapPageCallback pageCallback)
	{
        // Each page asks the server for at most 64 entries.
        int pagesize = 64;
	    try
	    {
	    	byte[] cookie = null;

	    	// The true flag marks the control as critical, so a server that cannot page must
	    	// reject the search instead of ignoring the control.
	    	ctx.setRequestControls(new Control[]{ new PagedResultsControl(pagesize, true) });
	    	// Process the page results
	    	do {
	    		//a page whose response controls are not read ends the search
	    		cookie = null;
	    		try{
		    		// Each round reissues the same search; the cookie in the context's request
		    		// controls tells the server which page to send.
		    		NamingEnumeration<SearchResult> oResults = getGenericResult(ctx, sSearchCriteria, sFilter, sLogin);
		    		
			        if(oResults!=null && pageCallback!=null) {
			        	try{
			        		// The callback has to read the page during this call, because the
			        		// enumeration is closed right afterwards; its exceptions are printed
			        		// and paging continues.
			        		pageCallback.getPageData(oResults);
			        	} catch(Exception e) {e.printStackTrace();}
		                
			        }
			        if(oResults!=null)
			        	oResults.close();

			        //read the paging cookie from the response
			        Control[] controls = ctx.getResponseControls();
			        
			        // Without a paged-results response control, cookie stays null and the loop
			        // ends after this page.
			        if (controls != null) {
			        	for (int i = 0; i < controls.length; i++) {
			        		if (controls[i] instanceof PagedResultsResponseControl) {
			        			PagedResultsResponseControl prrc =
			        			(PagedResultsResponseControl)controls[i];
			        			// A null cookie from the server means there are no further pages.
			        			cookie = prrc.getCookie();
			        		}
			        	}
			        } 
			        // Re-activate paged results
			        ctx.setRequestControls(new Control[]{ new PagedResultsControl(pagesize, cookie, true)});
		    	}catch(Exception ee) {ee.printStackTrace();} 
	    		 
	    	} while (cookie != null);
	    	
	    } catch (NamingException ex)
	    {
	    	ex.printStackTrace();
	    } catch (IOException e) {
	    	// The PagedResultsControl constructor declares IOException when it encodes the
	    	// control.
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Page consumer for getGenericPagedResult; only getPageData is called there, and its return
	 * value is ignored.
	 */
	public static interface LdapPageCallback{
		public int getPageData(NamingEnumeration<SearchResult> oResults);
		
		public int getResultPageCount();
		
		public int getResultCount();
	}
	

	    
	/**
	 *  func:   addUserToGroup
	 *  desc:   Addes a new User (usr) to a certain Group on the AD
	 */
	@Override
	public boolean addUserToGroup(DirContext oCtx, String sUser, String sGroup)
	{
	    // sUser and sGroup must be full names (DNs); the user's name is added as one more member
	    // value of the group. Any failure gives false with no log.
	    boolean retcode = false;
	    try
	    {
	        System.out.println("addUserToGroup(3) userName: " + sUser + " groupName:" + sGroup);
	        // Perform the update
	        ModificationItem[] mods = new ModificationItem[1];
	            
	        // ADD_ATTRIBUTE appends a value to member and leaves the group's existing members in
	        // place.
	        mods[0] = new ModificationItem( DirContext.ADD_ATTRIBUTE, new BasicAttribute("member", sUser));
	        ((InitialDirContext)oCtx).modifyAttributes(sGroup, mods);
	        System.out.println("Added\n" + sUser + "\nto\n" + sGroup);
	        
	        retcode=true;
	    } catch (Exception ex) {
	    	retcode=false;
	    }
	    
	    return retcode;
	}
	    
	/**
	 *  func:   addUserToGroup
	 *  desc:   Addes a new User (usr) to a certain Group on the AD
	 */
	@Override
	public boolean addUserToGroup(String sUser, String sGroup)
	{
	    // Resolves both names to full names with getADFullName, each call opening its own context,
	    // then adds the user to the group over a third connection.
	    boolean retcode = false;
	    DirContext ctx = null;
	    try
	    {
	        System.out.println("addUserToGroup(2) userName: " + sUser + " groupName:" + sGroup);
	        
	        //setup connection params
	        ctx = createContext(adProviderUrl, adDomain, adUser, adPassword, adAuthentication, adProtocol);
	       
	        if(ctx!=null) {
		        //update user to admin group
		        retcode = addUserToGroup(ctx, getADFullName(sUser), getADFullName(sGroup));
	        }
	    } catch (Exception ex) {retcode=false;}
	    finally {closeContext(ctx);}
	    
	    return retcode;
	}
	    
	/**
	     * takes a password and activedirectory user, then proceeds to change the password (or at least tries to). 
	     * returns true if the change was successful. 
	     * @param ldapDn the DN of the account
	     * @param newPassword the new password
	     * @return true if the password was replaced
	 * @throws IllegalArgumentException 
	     */
	    public boolean updatePassword(String ldapDn, String newPassword) throws IllegalArgumentException{
	    	boolean passwordUpdated = false;
	    	DirContext ctx = null;
	    	try{
		    	// A null DN or password returns false without connecting.
		    	if(newPassword!=null && ldapDn != null) {
		    		ctx = createContext(adProviderUrl, adDomain, adUser, adPassword, adAuthentication, adProtocol);
		    		if(ctx!=null) {
		    	        // The value is enclosed in double quotes before it is encoded.
		    	        String pwd = "\"" + newPassword + "\"";
		    	        char[] pwdAry = pwd.toCharArray();
		    	        byte[] newPW = new byte[pwdAry.length * 2];
		    	        for (int i=0; i<pwdAry.length; i++) {
		    	          // Each char is stored low byte first, so the quoted form of "a" becomes
		    	          // the bytes 22 00 61 00 22 00.
		    	          newPW[i*2+1] = (byte) (pwdAry[i] >>> 8);
		    	          newPW[i*2+0] = (byte) (pwdAry[i] & 0xff);
		    	        }
		    	        // Perform the update
		    	        ModificationItem[] mods = new ModificationItem[1];        
		    	            
		    	        // REPLACE_ATTRIBUTE sets the new value instead of adding one beside the
		    	        // old.
		    	        mods[0] = new ModificationItem( DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("unicodePwd", newPW));
		    	        ctx.modifyAttributes(ldapDn, mods);
		    	        
		    	        passwordUpdated = true;
		    		}
		    	}
	    	} catch (Exception ex) {
	    		ex.printStackTrace();
	    		
	    		// The error message text decides which IllegalArgumentException is thrown.
	    		if(ex.getMessage().contains( "INSUFF_ACCESS_RIGHTS")) {
	    			throw new IllegalArgumentException("No rights to change this account exist.");
	    		}
	    		// Every other failure is reported as a password that does not meet the
	    		// requirements.
	    		throw new IllegalArgumentException("The password provided does not meet the required standards.");
	    	} finally {
	    		closeContext(ctx);
	    	}
	    	return passwordUpdated;
	    }
	    	
	    	public boolean addAttribute(String ldapDn, String attribute, String value) {
	    		// Adds one value to the attribute on the given entry; any failure, including a
	    		// rejected value, is printed and gives false.
	    		boolean addedAttribute = false;
	    		DirContext ctx = null;
	    		try{
	    			ctx = createContext(adProviderUrl, adDomain, adUser, adPassword, adAuthentication, adProtocol);
		    		if(ctx!=null) {
			    	    ModificationItem[] mods = new ModificationItem[1];
			    	    mods[0] = new ModificationItem(
			    	                                DirContext.ADD_ATTRIBUTE,
			    	                                new BasicAttribute(attribute, value));
			    	    ctx.modifyAttributes(ldapDn, mods);
			    	    addedAttribute=true;
		    		}
		    	} catch (Exception e) {
		    		System.out.println("update password error: " + e);
		    		e.printStackTrace();
		    		addedAttribute=false;
		    	} finally {
		    		closeContext(ctx);
		    	}
	    		
	    		return addedAttribute;
	    		
	    	}
	    	

	    	/**
	    	 * Replaces all existing values with the single value, which may be any object the
	    	 * provider can encode, such as a String or byte[].
	    	 */
	    	public boolean replaceAttribute(String ldapDn, String attribute, Object value) {
	    		boolean replacedAttribute = false;
	    		DirContext ctx = null;
	    		try{
	    			ctx = createContext(adProviderUrl, adDomain, adUser, adPassword, adAuthentication, adProtocol);
		    		if(ctx!=null) {
			    	    ModificationItem[] mods = new ModificationItem[1];
			    	    mods[0] = new ModificationItem(
			    	                                DirContext.REPLACE_ATTRIBUTE,
			    	                                new BasicAttribute(attribute, value));
			    	    ctx.modifyAttributes(ldapDn, mods);
			    	    replacedAttribute=true;
		    		}
		    	} catch (Exception e) {
		    		System.out.println("update password error: " + e);
		    		e.printStackTrace();
		    		replacedAttribute=false;
		    	} finally {
		    		closeContext(ctx);
		    	}
	    		return replacedAttribute;
	    	}
	    	
	    	public static Date javaDateFromLdapDate(long ldapDate) {
	    	    // Divides by 10000 to get milliseconds, then subtracts the offset;
	    	    // 116444736000000000 gives 11644473600000 minus 11644473600000, which is Date(0).
	    	    return new Date(ldapDate/10000L-11644473600000L);
	    	 }
	    	 
	    public static long ldapDateFromJavaDate(Date dt) {
	    	    // The inverse of javaDateFromLdapDate: Date(0) gives (0 + 11644473600000) * 10000
	    	    // = 116444736000000000.
	    	    return (dt.getTime()+11644473600000L)*10000L;
	    	 }
}
