package com.welvivio.util.system.io;

/**
 *<P>described the interface provided for the object parameter in the resolveNaming() method
 */
public interface ICOWResolveEntry
{
/**
 * Holds the old and new descriptors passed to resolveNaming.
 */
public ICOWDescriptor getOldDescriptor();
public ICOWDescriptor getNewDescriptor();

public void setOldDescriptor(ICOWDescriptor descriptor);
public void setNewDescriptor(ICOWDescriptor descriptor);
}
