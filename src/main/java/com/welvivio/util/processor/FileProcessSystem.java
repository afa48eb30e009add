package com.welvivio.util.processor;

import com.welvivio.util.configuration.ConfiguredObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFilenameFilter;

public class FileProcessSystem extends ConfiguredObject {

	private static final String MATIS_HOST = "matis.host";
	private static final String MATIS_SHARE = "matis.share";
	private static final String MATIS_USER = "matis.user";
	private static final String MATIS_AUTH = "matis.auth";
	private static final String MATIS_EXT = "matis.ext";
	private static final String MATIS_BATCH_PATH = "matis.batch.path";
	private static final String MATIS_URL = "smb://%HOST%/%SHARE%/";

	/** Global batch-directory **/
	private File batchDir = null;

	/** Batch import properties **/
	private String matisHost = null;
	private String matisShare = null;
	private String matisUser = null;
	private String matisAuth = null;
	private String matisExt = null;
	private String matisURL = null;

	/**
	 * Entries build up across calls to getAvailableBatches, which returns this same map.
	 */
	Map<String, List<String>> fileSets = new HashMap<String, List<String>>();
	private NtlmPasswordAuthentication ntlmAccount = null;

	public FileProcessSystem(String configDirectory) {
		String MATIS_BATCH_PATH_VALUE = this.convertToPath(configDirectory, getConfigProperty("service.config", MATIS_BATCH_PATH, "batch"));
		// When the path is null, no field is set and nothing is fetched.
		if (MATIS_BATCH_PATH_VALUE != null) {
			this.matisHost = getConfigProperty("service.config", MATIS_HOST);
			this.matisShare = getConfigProperty("service.config", MATIS_SHARE);
			this.matisUser = getConfigProperty("service.config", MATIS_USER);
			this.matisAuth = getConfigProperty("service.config", MATIS_AUTH);
			this.matisExt = getConfigProperty("service.config", MATIS_EXT, "");
			// Host and share must be set, since String.replace throws on a null replacement.
			this.matisURL = MATIS_URL.replace("%HOST%", this.matisHost).replace("%SHARE%", this.matisShare);
			System.out.println("BatchSystem::URL:" + this.matisURL);
			this.ntlmAccount = new NtlmPasswordAuthentication("", this.matisUser, this.matisAuth);
			System.out.println("BatchSystem::MATIS_BATCH_PATH:" + MATIS_BATCH_PATH_VALUE);
			this.batchDir = new File(MATIS_BATCH_PATH_VALUE);
			if (this.batchDir != null) {
				if (this.batchDir.exists() == false) {
					this.batchDir.mkdirs();
				}
				System.out.println("BatchSystem::batchDir:" + this.batchDir.getAbsolutePath());
			}
			Map<String, List<String>> availableBatches = getAvailableBatches(this.matisURL, this.ntlmAccount);
			if (availableBatches != null) {
				for (String batchName : availableBatches.keySet()) {
					System.out.println("BATCH:" + batchName);
					if (batchName != null) {
						// Batch "42" under /data/batch gives /data/batch/Batch-42; mkdir below
						// relies on the parent directory created above.
						String batchDirPath = this.batchDir.getAbsolutePath() + File.separator + "Batch-" + batchName;
						System.out.println("BatchSystem::batchName:" + batchDirPath);
						File batchSubDir = new File(batchDirPath);
						if (batchSubDir.exists() == false) {
							batchSubDir.mkdir();
						}
						List<String> batchFiles = availableBatches.get(batchName);
						for (String batchFileName : batchFiles) {
							System.out.println("\tFILE:" + batchFileName);
							String fullMatisURL = convertToPath(this.matisURL, batchFileName);
							String fullLocalFilePath = convertToPath(batchDirPath, batchFileName);
							// A failed copy is printed inside copyFile, so the remaining files are
							// still copied.
							copyFile(fullMatisURL, fullLocalFilePath, this.ntlmAccount);
						}
					}
				}
			}
		}
	}

	/**
	 * Builds batch file groups
	 */
	protected Map<String, List<String>> getAvailableBatches(String url, NtlmPasswordAuthentication account) {
		try {
			if (account != null && url != null) {
				SmbFile root = new SmbFile(url, account);
				if (root != null) {
					String[] files = null;
					// A null or empty extension lists every entry of the share.
					if (this.matisExt != null && this.matisExt.length() > 0) {
						files = root.list(new SmbFilenameFilter() {
							@Override
							public boolean accept(SmbFile smbFile, String fileName) throws SmbException {
								return fileName.endsWith(FileProcessSystem.this.matisExt);
							}
						});
					} else {
						files = root.list();
					}
					for (String file : files) {
						// "42-a.txt" splits into two chunks and joins group "42"; "42-a-b.txt"
						// (three chunks) and "a.txt" (one chunk) are skipped.
						String[] batchChunks = file.split("-");
						if (batchChunks != null && batchChunks.length == 2) {
							String batchNumber = batchChunks[0];
							List<String> fileSet = this.fileSets.get(batchNumber);
							if (fileSet == null) {
								fileSet = new ArrayList<String>();
								this.fileSets.put(batchNumber, fileSet);
							}
							fileSet.add(file);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure is printed, and the groups gathered so far are returned.
			e.printStackTrace();
		}
		return this.fileSets;
	}

	/**
	 * Reads the whole remote file into memory and returns it decoded as UTF-8, or null if the file
	 * is unreadable or reading fails; nothing is written locally.
	 */
	protected String copyFile(String fileURL, NtlmPasswordAuthentication account) {
		String fileContents = null;
		try {
			SmbFile source = new SmbFile(fileURL, account);
			if (source != null && source.canRead()) {
				InputStream in = source.getInputStream();
				if (in != null) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					if (bos != null) {
						byte[] buffer = new byte[8 * 1024];
						int availableBytes = 0;
						while ((availableBytes = in.read(buffer)) > -1) {
							bos.write(buffer, 0, availableBytes);
						}
						fileContents = new String(bos.toByteArray(), "utf-8");
						System.out.println("Content:\n" + fileContents);
					}
					in.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileContents;
	}

	/**
	 * Streams the remote file to localFilePath, replacing any existing local file; an unreadable
	 * source writes nothing.
	 */
	protected void copyFile(String fileURL, String localFilePath, NtlmPasswordAuthentication account) {
		try {
			SmbFile source = new SmbFile(fileURL, account);
			if (source != null && source.canRead()) {
				InputStream in = source.getInputStream();
				if (in != null) {
					FileOutputStream out = new FileOutputStream(localFilePath);
					if (out != null) {
						byte[] buffer = new byte[8 * 1024];
						int availableBytes = 0;
						while ((availableBytes = in.read(buffer)) > -1) {
							out.write(buffer, 0, availableBytes);
						}
						out.close();
					}
					in.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
