#!/usr/bin/env bash
# Starts the app on its host: builds it if needed, starts the stub update server (stubs/), and
# launches MainActivity under Robolectric with the update check pointed at that server. Prints
# the texts of the first screen and writes a picture of it to target/home-screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8765}
bash stubs/update-server.sh "$port" >/dev/null 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dkidsmath.update.manifestUrl="http://127.0.0.1:$port/apps/kids-math/release.json"
cat target/home-screen.txt
echo "Screen picture: target/home-screen.png"
