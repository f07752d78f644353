#!/bin/bash
# Stops the box stand-in started by start.sh (the process in work/box.pid).
cd "$(dirname "$0")"
[ -f work/box.pid ] || exit 0
pid=$(cat work/box.pid)
if kill "$pid" 2>/dev/null; then
	for i in $(seq 1 20); do
		kill -0 "$pid" 2>/dev/null || break
		sleep 0.25
	done
	kill -9 "$pid" 2>/dev/null || true
fi
rm -f work/box.pid
