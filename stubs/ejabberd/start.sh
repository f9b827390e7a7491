#!/bin/bash
# Chat stand-in: starts Debian's ejabberd with ejabberd.yml (chat.example on 127.0.0.1:5222) in folders of its own
# under $1 (default /tmp/v5game-ejabberd), waits until it answers and creates the customer-service account 10086/"1".
# Usage (as root): stubs/ejabberd/start.sh [dir]; stop: ejabberdctl --ctl-config <dir>/ejabberdctl.cfg stop
HERE=$(cd "$(dirname "$0")" && pwd)
DIR=$(mkdir -p "${1:-/tmp/v5game-ejabberd}" && cd "${1:-/tmp/v5game-ejabberd}" && pwd) || exit 1
CTL=(ejabberdctl --ctl-config "$DIR/ejabberdctl.cfg" --config "$DIR/ejabberd.yml" --spool "$DIR/spool" --logs "$DIR/logs")

mkdir -p "$DIR/spool" "$DIR/logs"
cp "$HERE/ejabberd.yml" "$DIR/ejabberd.yml"
cat > "$DIR/ejabberdctl.cfg" <<CFG
ERLANG_NODE=v5game@localhost
EJABBERD_PID_PATH=$DIR/ejabberd.pid
INET_DIST_INTERFACE=127.0.0.1
ERL_EPMD_ADDRESS=127.0.0.1
CFG
# ejabberdctl run by root runs the server as the package's user ejabberd.
chown -R ejabberd:ejabberd "$DIR"

listening() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }

if ! "${CTL[@]}" status >/dev/null 2>&1; then
	if listening; then
		# The package's own instance (node ejabberd@localhost, /etc/ejabberd) holds the port: stop it.
		if ejabberdctl status >/dev/null 2>&1; then
			ejabberdctl stop >/dev/null && ejabberdctl stopped
		else
			echo "something already listens on 127.0.0.1:5222; left as it is" >&2
			exit 0
		fi
	fi
	"${CTL[@]}" start || exit 1
	for i in $(seq 60); do
		"${CTL[@]}" status >/dev/null 2>&1 && listening && break
		sleep 1
	done
	if ! listening; then
		echo "ejabberd did not come up; see $DIR/logs/ejabberd.log" >&2
		exit 1
	fi
fi

out=$("${CTL[@]}" register 10086 chat.example 1 2>&1) || echo "$out" | grep -q "already registered" || { echo "$out" >&2; exit 1; }
echo "ejabberd up: chat.example on 127.0.0.1:5222 (node v5game@localhost)"
