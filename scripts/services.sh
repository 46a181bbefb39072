#!/usr/bin/env bash
# Installs (Debian packages) and starts on loopback what the tests and the example use:
# MariaDB with lower_case_table_names=1, Redis and RabbitMQ; creates the database and user and
# loads the framework's tables and the example's. Servers that already answer are left alone.
# Settings: F4_DB (database, default f4test), F4_DB_USER / F4_DB_PASSWORD (default f4 / f4).
set -euo pipefail
here=$(cd "$(dirname "$0")/.." && pwd)
DB=${F4_DB:-f4test}
DB_USER=${F4_DB_USER:-f4}
DB_PASSWORD=${F4_DB_PASSWORD:-f4}

need=()
command -v mariadbd >/dev/null 2>&1 || [ -x /usr/sbin/mariadbd ] || need+=(mariadb-server)
command -v redis-server >/dev/null 2>&1 || need+=(redis-server)
[ -x /usr/sbin/rabbitmq-server ] || need+=(rabbitmq-server)
if [ ${#need[@]} -gt 0 ]; then
	export DEBIAN_FRONTEND=noninteractive
	apt-get update -q
	apt-get install -y -q "${need[@]}"
fi

wait_for() { # what, tries, command...
	local what=$1 tries=$2; shift 2
	for _ in $(seq "$tries"); do "$@" >/dev/null 2>&1 && return 0; sleep 1; done
	echo "services: $what does not answer" >&2; return 1
}

# MariaDB
if ! mariadb-admin --protocol=socket ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	[ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
	/usr/sbin/mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 \
		--lower_case_table_names=1 >/var/log/mysql-f4.log 2>&1 &
	wait_for MariaDB 60 mariadb-admin --protocol=socket ping
fi
mariadb --protocol=socket <<SQL
CREATE DATABASE IF NOT EXISTS \`$DB\`;
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
GRANT ALL PRIVILEGES ON *.* TO '$DB_USER'@'localhost';
GRANT ALL PRIVILEGES ON *.* TO '$DB_USER'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
for sql in "$here"/001_common/src/main/resources/sql/f4_common.sql "$here"/003_schedule/src/main/resources/sql/f4_schedule.sql \
	"$here"/example/src/main/resources/sql/example.sql; do
	mariadb --protocol=socket "$DB" <"$sql"
done

# Redis
if ! redis-cli -h 127.0.0.1 ping >/dev/null 2>&1; then
	redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' >/dev/null
	wait_for Redis 30 redis-cli -h 127.0.0.1 ping
fi

# RabbitMQ (guest/guest on loopback)
if ! rabbitmqctl status >/dev/null 2>&1; then
	RABBITMQ_NODE_IP_ADDRESS=127.0.0.1 rabbitmq-server -detached
	wait_for RabbitMQ 120 rabbitmqctl await_startup
fi
echo "services: MariaDB ($DB), Redis and RabbitMQ answer on 127.0.0.1"
