#!/usr/bin/env bash
# Starts the program under Robolectric with its stand-ins for SECONDS (default 60): the MQTT broker
# (Debian's mosquitto on 1883, unless one already listens there), then AppLauncher, which starts the
# CMS, licence and store-registration stand-ins on this machine and the app. Stops what it started.
# The app runs with stubs/logcat first on its PATH (surefire's environment, pom.xml).
#   ./start.sh [SECONDS] [-Dlauncher.content=FOLDER]
set -u
cd "$(dirname "$0")"
seconds=${1:-60}
shift || true
broker=""
if ! (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null; then
  mosquitto -p 1883 >/dev/null 2>&1 &
  broker=$!
fi
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dlauncher.seconds="$seconds" "$@"
rc=$?
[ -n "$broker" ] && kill "$broker"
exit $rc
