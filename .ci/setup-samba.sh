#!/usr/bin/env bash
# Starts Debian's smbd (SMB1 allowed, for jcifs 1.3.17) on 127.0.0.1:4450 with its own configuration:
# share "batch" at /srv/ci-samba/share, user batchuser / batchpw. Used by FileProcessSystemTest.
set -euo pipefail
D=/srv/ci-samba
mkdir -p $D/private $D/lock $D/state $D/cache $D/run $D/log $D/share
chmod 0777 $D/share
cat > $D/smb.conf <<CONF
[global]
	server role = standalone server
	server min protocol = NT1
	ntlm auth = yes
	smb ports = 4450
	interfaces = 127.0.0.1/8
	bind interfaces only = yes
	disable netbios = yes
	passdb backend = tdbsam:$D/private/passdb.tdb
	private dir = $D/private
	lock directory = $D/lock
	state directory = $D/state
	cache directory = $D/cache
	pid directory = $D/run
	ncalrpc dir = $D/run/ncalrpc
	log file = $D/log/smbd.log
	load printers = no
	printcap name = /dev/null
	disable spoolss = yes
[batch]
	path = $D/share
	read only = no
	valid users = batchuser
CONF
id batchuser >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin batchuser
printf 'batchpw\nbatchpw\n' | smbpasswd -c $D/smb.conf -s -a batchuser >/dev/null
if ! (exec 3<>/dev/tcp/127.0.0.1/4450) 2>/dev/null; then
	smbd --daemon --no-process-group --configfile=$D/smb.conf
	for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/4450) 2>/dev/null && break; sleep 0.2; done
fi
(exec 3<>/dev/tcp/127.0.0.1/4450) 2>/dev/null && echo "samba listening on 127.0.0.1:4450"
