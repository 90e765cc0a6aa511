#!/usr/bin/env bash
# Stand-in for the update host updates.example, which can't be had here: serves the release
# manifest stubs/www/apps/kids-math/release.json (or a folder given as the second argument) over
# plain HTTP on 127.0.0.1 with Python's http.server. The app reaches it when the system property
# kidsmath.update.manifestUrl is http://127.0.0.1:<port>/apps/kids-math/release.json.
# Usage: stubs/update-server.sh [port] [folder]    (port 8765 and stubs/www by default)
set -eu
root=${2:-$(dirname "$0")/www}
exec python3 -m http.server "${1:-8765}" --bind 127.0.0.1 --directory "$root"
