/*
 * Declares a single method that maps a path string to a file name.
 */
package com.welvivio.util.system.io;

public interface FileFactory {

    public String getNameFile(String path);

}
