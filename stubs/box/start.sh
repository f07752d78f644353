#!/bin/bash
# Starts the stand-in for the Wi-Fi storage box (and the lyrics / YouTube web services) in the
# background: FTP 21, HTTP 80, HTTPS 443, UDP 8383 on 127.0.0.1 (and the box's home-network address 127.0.0.2). Builds it first if needed, maps
# the code's host names to 127.0.0.1 in /etc/hosts, writes work/box.pid and work/box.log.
# Must run as root (privileged ports). Extra arguments go to the program (e.g. --http-port 8080).
set -e
cd "$(dirname "$0")"

if [ ! -f target/box-stub.jar ] || [ -n "$(find pom.xml src -newer target/box-stub.jar | head -1)" ]; then
	mvn -B -q -f pom.xml package
fi

while read -r ip name; do
	case "$ip" in ''|\#*) continue ;; esac
	grep -qE "^[^#]*[[:space:]]${name//./\\.}([[:space:]]|\$)" /etc/hosts || echo "$ip $name" >> /etc/hosts
done < ../hosts

mkdir -p work
if [ -f work/box.pid ] && kill -0 "$(cat work/box.pid)" 2>/dev/null; then
	echo "box stand-in already running (pid $(cat work/box.pid))"
	exit 0
fi
nohup java -Djava.awt.headless=true -jar target/box-stub.jar "$@" > work/box.log 2>&1 < /dev/null &
echo $! > work/box.pid

for i in $(seq 1 120); do
	if grep -q "box stand-in ready" work/box.log; then
		echo "box stand-in started (pid $(cat work/box.pid), log $(pwd)/work/box.log)"
		exit 0
	fi
	if ! kill -0 "$(cat work/box.pid)" 2>/dev/null; then
		break
	fi
	sleep 0.5
done
echo "box stand-in did not start; see $(pwd)/work/box.log" >&2
tail -20 work/box.log >&2
exit 1
