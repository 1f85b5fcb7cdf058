#!/usr/bin/env bash
# Starts the program: the backend stand-in (stubs/server), then gui.App with the launcher screen
# under Robolectric, printing what the screens show (src/test/java/tv/privotia/android/StartProgram).
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/setup.sh
mvn -B -q test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false 2>&1 \
  | grep -vE '^\[android-res\]|caution: excluded|WARN: Android SDK 3[67]|Invalid ID 0x0|^\x1b\[0m\x1b\[0m$'
