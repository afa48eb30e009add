/*
 * Wraps JGit for cloning, printing repository details, committing and pushing, and cloning
 * followed by a listing of one source folder. clone uses a credentials provider that never
 * supplies credentials. findRepo prints repository metadata, refs, top-level work-tree entries,
 * the HEAD commit and every commit reachable from HEAD. push stages everything, commits it, adds a
 * remote named "origin" and pushes with the given user and password. cloneRepo clones into a
 * directory named repoName and lists the files under "esxl/src" if that directory exists. Every
 * method prints exceptions instead of throwing them, and the two-argument overloads pass empty
 * credentials.
 */
package com.welvivio.util.git;

import java.io.File;
import java.util.Iterator;

import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.RemoteAddCommand;
import org.eclipse.jgit.errors.UnsupportedCredentialItem;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.CredentialItem;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class DRGitUtil {

	
	public static void clone(String cloneUrl) {
			try {
				CloneCommand cloneCmd = Git.cloneRepository();
				
				// non-interactive provider that supplies no credentials
				CredentialsProvider credentialsProvider=                
		            	new CredentialsProvider() { 		    		
		    		@Override
		    		public boolean isInteractive() {
		    			return (false);
		    		}
		    		
		    		@Override
		    		public boolean supports(CredentialItem... items) {
		    			// supports accepts every item, but get below returns false, so whenever
		    			// the transport asks for a credential none is supplied.
		    			return(true);
		    		}
		    		
		    		@Override
		    		public boolean get(URIish uri, CredentialItem... items) throws UnsupportedCredentialItem {
		    			return(false);
		    		}
			    };
				cloneCmd.setURI(cloneUrl).setCredentialsProvider(credentialsProvider).call();
			} catch(Exception e) {
				e.printStackTrace();
			}
	}
	
	public static void findRepo(String path) {
		try {
						Repository repoObj = Git.open(new File(path)).getRepository();
						if(repoObj != null) {
							System.out.println("GIT DIR:" + repoObj.getDirectory().getAbsolutePath());
							Repository repo = repoObj;
							if(repo != null) {
								RevWalk walk = new RevWalk(repo);
								// The trailing ".git" directory name is removed to get the
								// work-tree path; for example "/home/r/.git" becomes "/home/r".
								// This prefix is used below to print file paths relative to the
								// repository.
								String repoDirPath = repo.getDirectory().getCanonicalPath().replace(File.separatorChar + ".git", "");
								System.out.println("\tREPO DIR:" + repo.getDirectory().getCanonicalPath());
								System.out.println("Description:" + repo.getGitwebDescription());
								System.out.println("Branch:" + repo.getBranch());
								System.out.println("Full Branch:" + repo.getFullBranch());
								System.out.println("WorkTree:" + repo.getWorkTree().getCanonicalPath());
								System.out.println("IndexFile:" + repo.getIndexFile().getCanonicalPath());
								for(String remoteName:repo.getRemoteNames()) {
									System.out.println("\tRemoteName:" + remoteName);
								}
								
								for(String refName:repo.getAllRefs().keySet()) {
									System.out.println("refName:" + refName);
								}
								System.out.println("WorkTree Files:");
								// Only the top level of the work tree is listed; subdirectories
								// are printed and not descended into.
								for(File currFile:repo.getWorkTree().listFiles()) {
									if(currFile.isDirectory() == true) {
										System.out.println("\tDir :" + currFile);
									} else {
										String currFilePath = currFile.getCanonicalPath();
										if(currFilePath.startsWith(".") == false) {
											String outFilePath = currFilePath.replace(repoDirPath + File.separator, "");
											System.out.println("\tFile[" + outFilePath + "]:" + currFile);
										}
									}
								}
								System.out.println("Rev Walk:");
								// resolve returns null when HEAD names no commit, as in a
								// repository without commits, and parsing then fails into the
								// catch block.
								RevCommit commit = walk.parseCommit(repo.resolve("HEAD"));
								System.out.println("Rev:"+commit.getName());
								System.out.println("Auth:"+commit.getAuthorIdent());
								System.out.println("Commiter:"+commit.getCommitterIdent());
								System.out.println("FMsg:"+commit.getFullMessage());
								System.out.println("Msg:"+commit.getShortMessage());
								
								commit.getTree();
								
								// A fresh walk is used, starting from HEAD, so the iteration
								// yields HEAD and every ancestor reachable from it.
								RevWalk revWalk = new RevWalk(repo);
								revWalk.markStart(revWalk.parseCommit(commit));
								Iterator<RevCommit> itCommits = revWalk.iterator();
								while(itCommits.hasNext()) {
									RevCommit currCommit = itCommits.next();
									System.out.println("\tRev:" + currCommit.getName());
								}
							}
						}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void push(File localRepoWorkTree, String userGitServerUrl) {
		// Passes an empty user and password to the four-argument overload.
		push(localRepoWorkTree, userGitServerUrl, "", "");
	}
	
	public static void push(File localRepoWorkTree, String userGitServerUrl, String user, String passwd) {
		try {
			Git gitObj = Git.open(localRepoWorkTree);
			// The "." pattern stages every file in the work tree before the commit.
			gitObj.add().addFilepattern(".").call();
			gitObj.commit().setMessage("Test").call();
			
			RemoteAddCommand remoteAddCommand = gitObj.remoteAdd();
			remoteAddCommand.setName("origin");
			remoteAddCommand.setUri(new URIish(userGitServerUrl));
			remoteAddCommand.call();
			
			// No remote is set on the push, so JGit uses its default remote name "origin", which
			// is the remote added just above.
			PushCommand pushCommand = gitObj.push();
			pushCommand.setCredentialsProvider(new UsernamePasswordCredentialsProvider(user, passwd));
			pushCommand.call();
			gitObj.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}	
	
	public static void cloneRepo(String userGitServerUrl, String repoName) {
		// Passes an empty user and password to the four-argument overload.
		cloneRepo(userGitServerUrl, repoName, "", "");
	}
	
	public static void cloneRepo(String userGitServerUrl, String repoName, String user, String passwd) {
	    try {
	    	System.getProperty("java.io.tmpdir");
	    	// repoName is a relative path, so the clone lands under the process's current working
	    	// directory.
	    	File localPath = new File(repoName);
	    	// JGit refuses to clone into a directory that already exists and is not empty, so a
	    	// repeat call with the same repoName fails here into the catch block.
	    	Git gitObj = Git.cloneRepository().setURI(userGitServerUrl).setDirectory(localPath).setCredentialsProvider(new UsernamePasswordCredentialsProvider(user, passwd)).call();
		    if(gitObj != null) {
		    	File[] repoFileArray = localPath.listFiles();
		    	if(repoFileArray != null && repoFileArray.length > 0) {
		    		for(File currRepoFile:repoFileArray) {
		    			System.out.println("File[" + currRepoFile.isDirectory() + "]:" + currRepoFile.getName());
		    			// Only a top-level entry named "esxl" that has a "src" directory is
		    			// listed, and the scan stops after the first such match.
		    			if("esxl".equals(currRepoFile.getName()) ) {
		    				File repoSrcDir = new File(currRepoFile.getAbsolutePath() + File.separator + "src");
		    				if(repoSrcDir.exists() && repoSrcDir.isDirectory()) {
		    					System.out.println("Found Src...");
		    					File[] srcArray = repoSrcDir.listFiles();
		    					if(srcArray != null && srcArray.length > 0) {
		    						for(File currSrcFile:srcArray) {
		    							System.out.println("\t" + currSrcFile.getName());
		    						}
		    					}
		    					break;
		    				}
		    			}
		    		}
		    	}
		    	gitObj.close();
		    }
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
	}
	
}
