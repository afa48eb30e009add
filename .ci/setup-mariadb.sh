#!/usr/bin/env bash
# Starts MariaDB (Debian's mariadb-server) on 127.0.0.1:3306 without systemd and creates the test
# database welvivio_test with user welvivio / password welvivio, reachable over TCP from 127.0.0.1.
# Idempotent; run as root.
set -euo pipefail

ping_db() { mysqladmin --protocol=tcp -h 127.0.0.1 -P 3306 -u nobody ping 2>&1 | grep -q -e alive -e 'Access denied'; }

if ! ping_db; then
	mkdir -p /run/mysqld
	chown mysql:mysql /run/mysqld
	if [ ! -d /var/lib/mysql/mysql ]; then
		mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
	fi
	setsid nohup mysqld_safe --user=mysql --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 < /dev/null &
	for i in $(seq 1 60); do
		ping_db && break
		sleep 1
	done
	ping_db || { echo "mariadb did not start" >&2; exit 1; }
fi

mariadb -u root <<'SQL'
CREATE DATABASE IF NOT EXISTS welvivio_test;
CREATE USER IF NOT EXISTS 'welvivio'@'127.0.0.1' IDENTIFIED BY 'welvivio';
CREATE USER IF NOT EXISTS 'welvivio'@'localhost' IDENTIFIED BY 'welvivio';
ALTER USER 'welvivio'@'127.0.0.1' IDENTIFIED BY 'welvivio';
ALTER USER 'welvivio'@'localhost' IDENTIFIED BY 'welvivio';
GRANT ALL PRIVILEGES ON welvivio_test.* TO 'welvivio'@'127.0.0.1';
GRANT ALL PRIVILEGES ON welvivio_test.* TO 'welvivio'@'localhost';
FLUSH PRIVILEGES;
SQL
echo "mariadb ready on 127.0.0.1:3306 (database welvivio_test, user welvivio)"
