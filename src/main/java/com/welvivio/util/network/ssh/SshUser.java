package com.welvivio.util.network.ssh;

import com.jcraft.jsch.UserInfo;

/**
 * Non-interactive user info: it has no passphrase or password of its own and answers every
 * prompt with no, so host keys must already be in the known_hosts file.
 */
public class SshUser implements UserInfo
{
	@Override
	public String getPassphrase()
	{
		return null;
	}

	@Override
	public String getPassword()
	{
		return null;
	}

	@Override
	public boolean promptPassword(String message)
	{
		return false;
	}

	@Override
	public boolean promptPassphrase(String message)
	{
		return false;
	}

	@Override
	public boolean promptYesNo(String message)
	{
		return false;
	}

	@Override
	public void showMessage(String message)
	{
		System.out.println("SshUser::" + message);
	}
}
