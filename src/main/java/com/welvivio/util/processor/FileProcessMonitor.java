/*
 * Detects added or re-dated files in a local directory each time a system event arrives and logs
 * them to standard output; the event type and data are not used. The first event records each
 * file's modification time in fileCache. Every event fingerprints the directory from file names
 * and times. When the fingerprint differs from currentHashCode, each file is compared with the
 * cache, and new or changed times are logged and stored. Removed files stay in the cache.
 */
package com.welvivio.util.processor;

import com.welvivio.util.messaging.SystemEventHandler;
import com.welvivio.util.messaging.SystemEventType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FileProcessMonitor implements SystemEventHandler {

	private String batchShareURL = null;
	private File watchedDir = null;
	private Map<String, Long> fileCache = new HashMap<String, Long>();
	/**
	 * -1 marks that no event has been handled yet.
	 */
	private long currentHashCode = -1;

	public FileProcessMonitor(String batchShareURL) {
		this.batchShareURL = batchShareURL;
		watchedDir = new File(this.batchShareURL);
	}

	@Override
	public void onEvent(SystemEventType eventType, Map<String, Object> eventData) {
		if (watchedDir != null) {
			if (watchedDir.exists()) {
				File[] files = watchedDir.listFiles();
				// On the first event, fill the cache and ignore changes.
				if (currentHashCode == -1) {
					for (File file : files) {
						System.out.println("BatchDirectoryMonitor CACHE(" + file.getName() + ") DATE[" + file.lastModified() + "]");
						fileCache.put(file.getName(), file.lastModified());
					}
				}
				// Fingerprint of the directory from file names and modification times
				long hashCode = 1;
				for (File file : new File(batchShareURL).listFiles()) {
					// The fingerprint depends on listing order, and overflow only alters its
					// value.
					hashCode = hashCode * file.lastModified() + file.getName().hashCode();
				}
				// On the first event every file was just cached with its current time, so only the
				// DIR CHANGE line prints.
				if (hashCode != currentHashCode) {
					currentHashCode = hashCode;
					System.out.println("BatchDirectoryMonitor(" + watchedDir.getName() + ") DIR CHANGE[" + hashCode + "]");
					for(File file : files){
						Long fromCache = fileCache.get(file.getName());
						if(fromCache != null){
							System.out.println(file.lastModified() + " ? " + fromCache);
							if(file.lastModified() != fromCache){
								System.out.println("BatchDirectoryMonitor(" + watchedDir.getName() + ") FILE[" + file.getName() + "] DATE CHANGE["+ file.getName() + "]");
								fileCache.put(file.getName(), file.lastModified());
							}
						}else{
							System.out.println("BatchDirectoryMonitor(" + watchedDir.getName() + ") FILE ADDED CHANGE["+ file.getName() + "]");
							System.out.println("BatchDirectoryMonitor CACHE(" + file.getName() + ") DATE[" + file.lastModified() + "]");
							fileCache.put(file.getName(), file.lastModified());
						}
					}
				}
			}
		}
	}

}
