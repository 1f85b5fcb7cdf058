#!/usr/bin/env bash
# Android resource step of the Maven build (run by exec-maven-plugin in generate-sources).
#
#  1. unpack every AAR that maven-dependency-plugin copied to $AAR_DIR/{main,test}
#  2. classes.jar (+ libs/*.jar) of main AARs  -> $CLASSES_DIR      (compile + test classpath)
#     classes.jar (+ libs/*.jar) of test AARs  -> $TEST_CLASSES_DIR (test classpath only)
#  3. one aapt run over app res + every AAR's res:
#       R.java for the app package and every library package (--extra-packages)
#       resources apk $BUILD_DIR/resources.ap_ (read by Robolectric, binary resources mode)
#  4. write com/android/tools/test_config.properties for Robolectric into $TESTRES_DIR
#
# All inputs come from environment variables set in pom.xml.
set -euo pipefail

: "${PROJECT_DIR:?}" "${BUILD_DIR:?}" "${CLASSES_DIR:?}" "${TEST_CLASSES_DIR:?}"
: "${AAR_DIR:?}" "${GEN_DIR:?}" "${TESTRES_DIR:?}" "${APP_PACKAGE:?}"

MANIFEST="${MANIFEST:-$PROJECT_DIR/src/main/AndroidManifest.xml}"
APP_RES="${APP_RES:-$PROJECT_DIR/src/main/res}"
APP_ASSETS="${APP_ASSETS:-$PROJECT_DIR/src/main/assets}"
FRAMEWORK_RES="${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
AAPT="${AAPT:-aapt}"
RES_APK="$BUILD_DIR/resources.ap_"
STAMP="$BUILD_DIR/android-res.stamp"

log() { echo "[android-res] $*"; }

# --- tools -------------------------------------------------------------------
if ! command -v "$AAPT" >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; then
  log "aapt or framework-res.apk missing, running tools/setup.sh"
  bash "$PROJECT_DIR/tools/setup.sh"
fi

# unzip -o -q ARCHIVE DEST [PATTERNS...]; falls back to the JDK's jar tool
xunzip() {
  local archive="$1" dest="$2"; shift 2
  mkdir -p "$dest"
  if command -v unzip >/dev/null 2>&1; then
    # exit 11 = nothing matched (e.g. support-v4's classes.jar holds only META-INF)
    unzip -o -q "$archive" "$@" -d "$dest" >/dev/null || [ $? -eq 11 ]
  else
    local abs; abs="$(cd "$(dirname "$archive")" && pwd)/$(basename "$archive")"
    (cd "$dest" && jar xf "$abs" "$@")
  fi
}

# --- up-to-date check ----------------------------------------------------------
inputs=("$MANIFEST" "$APP_RES" "$AAR_DIR/main" "$AAR_DIR/test" "$0")
[ -d "$APP_ASSETS" ] && inputs+=("$APP_ASSETS")
if [ -f "$STAMP" ] && [ -f "$RES_APK" ] \
   && [ -z "$(find "${inputs[@]}" -newer "$STAMP" -print -quit 2>/dev/null)" ]; then
  log "up to date"
  exit 0
fi

# --- 1+2. unpack AARs ----------------------------------------------------------
rm -rf "$AAR_DIR/x"
res_dirs=()
packages=()
for scope in main test; do
  [ -d "$AAR_DIR/$scope" ] || continue
  if [ "$scope" = main ]; then target="$CLASSES_DIR"; else target="$TEST_CLASSES_DIR"; fi
  mkdir -p "$target"
  for aar in "$AAR_DIR/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name="$(basename "$aar" .aar)"
    x="$AAR_DIR/x/$scope/$name"
    xunzip "$aar" "$x"
    for jar in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -f "$jar" ] || continue
      # skip META-INF: only *.version / MANIFEST.MF in these jars
      xunzip "$jar" "$target" -x 'META-INF/*'
    done
    # only main AARs contribute resources (test AARs here have none)
    if [ "$scope" = main ] && [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      res_dirs+=("$x/res")
    fi
    # an R class is needed for every library package that has resources (R.txt non-empty)
    if [ "$scope" = main ] && [ -s "$x/R.txt" ]; then
      pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n1)"
      # (animated-vector-drawable and support-vector-drawable share a package: dedupe)
      if [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && [[ " ${packages[*]-} " != *" $pkg "* ]]; then
        packages+=("$pkg")
      fi
    fi
  done
done
# the app's own further R packages (its modules' namespaces), from the pom
for pkg in ${APP_EXTRA_PACKAGES:-}; do packages+=("$pkg"); done
log "unpacked $(ls "$AAR_DIR/x/main" 2>/dev/null | wc -l) main + $(ls "$AAR_DIR/x/test" 2>/dev/null | wc -l) test AARs"

# --- 3. aapt ---------------------------------------------------------------------
rm -rf "$GEN_DIR"; mkdir -p "$GEN_DIR"
args=(package -f -m --auto-add-overlay
      -M "$MANIFEST"
      -I "$FRAMEWORK_RES"
      -J "$GEN_DIR"
      -F "$RES_APK"
      -S "$APP_RES")          # first -S wins: app res overrides library res
for d in "${res_dirs[@]}"; do args+=(-S "$d"); done
[ -d "$APP_ASSETS" ] && args+=(-A "$APP_ASSETS")
if [ "${#packages[@]}" -gt 0 ]; then
  args+=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi
log "aapt: ${#res_dirs[@]} library res dirs, extra packages: ${packages[*]:-none}"
"$AAPT" "${args[@]}"

# --- 4. Robolectric build-system config ---------------------------------------------
mkdir -p "$TESTRES_DIR/com/android/tools"
cat > "$TESTRES_DIR/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$RES_APK
android_custom_package=$APP_PACKAGE
EOF

touch "$STAMP"
log "done: $RES_APK"
