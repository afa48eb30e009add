package com.welvivio.util.svn;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNClientManager;

/**
 * Based on TMATE
 * 
 */
public class SVNUtil
{
  // The account can be set with -DSVN_DEFAULT_USER and -DSVN_DEFAULT_KEY.
  private static final String SVN_DEFAULT_USER = System.getProperty("SVN_DEFAULT_USER", "svnuser");
  private static final String SVN_DEFAULT_KEY = System.getProperty("SVN_DEFAULT_KEY", "YOUR_SVN_PASSWORD");
  /**
   * Get the latest file version from svn
   * @param url The repository URL
   * @param file For example - /src/auto.sql
   * @return 
   */
  public static String getLatestFileVersion(String url, String file)
  {
    String result = null;
    
    //Set up the file repository
    SVNClientManager manager = null;
    // Each call builds its own client manager with default options and the class's user name and
    // key. Nothing is shared between calls: the session and the manager are released at the end.
    DefaultSVNOptions options = new DefaultSVNOptions();
    manager = SVNClientManager.newInstance(options, SVN_DEFAULT_USER, SVN_DEFAULT_KEY);

    if (manager != null)
    {
      SVNRepository repository = null;
      try
      {

        if (url != null)
        {
          // parseURIEncoded expects a URL that is already percent-encoded. A malformed URL raises
          // SVNException, which is printed, and the method returns null.
          repository = manager.createRepository(SVNURL.parseURIEncoded(url), false);

          if (repository != null)
          {
            //Get the head version
            long headRevision = repository.getLatestRevision();
            SVNProperties properties = new SVNProperties();
            //get the file as string
            ByteArrayOutputStream res = new ByteArrayOutputStream();
            // The path is relative to the repository URL passed in. File properties are fetched
            // into a map that is not read afterwards.
            repository.getFile(file, headRevision, properties, res);
            // An empty file returns null, the same as a failure.
            if (res.size() > 0)
            {
              // The bytes are decoded with the platform default charset.
              result = res.toString();
            }
          }
        }
      }
      catch (SVNException ex)
      {
        ex.printStackTrace();
      }
      finally
      {
        if (repository != null)
        {
          repository.closeSession();
        }
        manager.dispose();
      }
    }
    return result;
  }
  
  
  /**
   * Add file to SVN repository. You will need to commit it for it to go
   * for ever. 
   * @param url
   * @param file
   */
  public static String addFile(String url, File file)
  {
    String result = null;
    
    //Set up the file repository
    SVNClientManager manager = null;
    DefaultSVNOptions options = new DefaultSVNOptions();
    manager = SVNClientManager.newInstance(options, SVN_DEFAULT_USER, SVN_DEFAULT_KEY);

    if (manager != null)
    {
      SVNRepository repository = null;
      try
      {

        if (url != null)
        {
          repository = manager.createRepository(SVNURL.parseURIEncoded(url), false);

          if (repository != null)
          {
            // The add is scheduled in the local working copy: no force, no mkdir, no climbing to
            // unversioned parents, ignored files excluded, no parent creation. Nothing reaches the
            // repository until a commit.
            manager.getWCClient().doAdd(file, false, false, false, SVNDepth.FILES, false, false);
          }
        }
      }
      catch (SVNException ex)
      {
        ex.printStackTrace();
      }
      finally
      {
        if (repository != null)
        {
          repository.closeSession();
        }
        manager.dispose();
      }
    }
    return result;
  }
  
  /**
   * Add directory to SVN repository. You will need to commit it for it to go
   * for ever. 
   * @param url
   * @param fileOrDir
   */
  public static String addDirectory(String url, File fileOrDir)
  {
    String result = null;
    
    //Set up the file repository
    SVNClientManager manager = null;
    DefaultSVNOptions options = new DefaultSVNOptions();
    manager = SVNClientManager.newInstance(options, SVN_DEFAULT_USER, SVN_DEFAULT_KEY);

    if (manager != null)
    {
      SVNRepository repository = null;
      try
      {

        if (url != null)
        {
          repository = manager.createRepository(SVNURL.parseURIEncoded(url), false);

          if (repository != null)
          {
            // SVNDepth.FILES adds a directory together with its immediate files, but not its
            // subdirectories.
            manager.getWCClient().doAdd(fileOrDir, false, false, false, SVNDepth.FILES, false, false);
          }
        }
      }
      catch (SVNException ex)
      {
        ex.printStackTrace();
      }
      finally
      {
        if (repository != null)
        {
          repository.closeSession();
        }
        manager.dispose();
      }
    }
    return result;
  }
  
  /**
   * Commit a file
   * @param url
   * @param file
   * @param commitMessage
   * @return the new revision (-1 when nothing changed), or null when the commit failed
   */
  public static String commitFile(String url, File file, String commitMessage)
  {
    String result = null;
    
    //Set up the file repository
    SVNClientManager manager = null;
    DefaultSVNOptions options = new DefaultSVNOptions();
    manager = SVNClientManager.newInstance(options, SVN_DEFAULT_USER, SVN_DEFAULT_KEY);

    if (manager != null)
    {
      SVNRepository repository = null;
      try
      {

        if (url != null)
        {
          repository = manager.createRepository(SVNURL.parseURIEncoded(url), false);

          if (repository != null)
          {
            //Commit the file
            result = Long.toString(manager.getCommitClient().doCommit(new File[]{file}, false, commitMessage, false, true).getNewRevision());
          }
        }
      }
      catch (SVNException ex)
      {
        ex.printStackTrace();
      }
      finally
      {
        if (repository != null)
        {
          repository.closeSession();
        }
        manager.dispose();
      }
    }
    return result;
  }
  
  /**
   * Commit a directory
   * @param url
   * @param fileOrDir
   * @param commitMessage
   * @return the new revision (-1 when nothing changed), or null when the commit failed
   */
  public static String commitDirectory(String url, File fileOrDir, String commitMessage)
  {
    String result = null;
    
    //Set up the file repository
    SVNClientManager manager = null;
    DefaultSVNOptions options = new DefaultSVNOptions();
    manager = SVNClientManager.newInstance(options, SVN_DEFAULT_USER, SVN_DEFAULT_KEY);

    if (manager != null)
    {
      SVNRepository repository = null;
      try
      {

        if (url != null)
        {
          repository = manager.createRepository(SVNURL.parseURIEncoded(url), false);

          if (repository != null)
          {
            result = Long.toString(manager.getCommitClient().doCommit(new File[]{fileOrDir}, false, commitMessage, false, true).getNewRevision());
          }
        }
      }
      catch (SVNException ex)
      {
        ex.printStackTrace();
      }
      finally
      {
        if (repository != null)
        {
          repository.closeSession();
        }
        manager.dispose();
      }
    }
    return result;
  }
}
