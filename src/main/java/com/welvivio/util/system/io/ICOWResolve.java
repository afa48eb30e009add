package com.welvivio.util.system.io;

/**
 *  The interface class definition for a COW Handler, which resolves COW names between differential objects.
 */
public interface ICOWResolve
  {
  /**
   * Both methods return an int whose meaning each implementation defines.
   */
  public int resolveNaming(ICOWResolveEntry entry);
  
  public int resolveSimpleNaming(String strOldName, String strNewName);
  }
