#!/bin/sh
# Stand-in for the portal's web server (a host program, not part of this code):
# ends the process named in <web server home>/logs/server.pid and removes the file.
home=$(cd "$(dirname "$0")/.." && pwd)
if [ -f "$home/logs/server.pid" ]; then
    kill "$(cat "$home/logs/server.pid")" 2>/dev/null
    rm -f "$home/logs/server.pid"
fi
exit 0
