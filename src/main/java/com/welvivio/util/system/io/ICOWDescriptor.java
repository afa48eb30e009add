package com.welvivio.util.system.io;

/**
 *  The class interface applied to clients of the COW Protocol service defines the
 *    client descriptor. This descriptor is resolved by this definition.
 */
public interface ICOWDescriptor
  {
  /**
   * Three forms of one descriptor: class name, object and string.
   */
  public String getDescriptorClass();
  public Object getDescriptor();
  public String getDescriptorString();
  }
