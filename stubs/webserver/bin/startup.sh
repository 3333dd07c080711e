#!/bin/sh
# Stand-in for the portal's web server (a host program, not part of this code):
# starts a long-running process in the background and writes its process id to
# <web server home>/logs/server.pid, where TomcatUtil looks for it.
home=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$home/logs"
nohup sleep 100000 >/dev/null 2>&1 &
echo $! > "$home/logs/server.pid"
